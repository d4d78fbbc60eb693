/*
 * Wraps a Swing password field for a Compose desktop UI and mirrors its focus, emptiness and
 * reveal mode into Compose state from Swing listeners. Each instance enrolls in SecretInputs when
 * constructed and leaves it on close. The secret leaves the field only through takeBytes, which
 * empties and re-masks the field before encoding.
 */
package org.veltetia.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import javax.swing.JPasswordField
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** A password entry whose content can be revealed, taken as bytes and wiped. */
class SecretInput : AutoCloseable {
  val component: JPasswordField = JPasswordField().apply {
    columns = 32
    echoChar = '•'
  }

  // Focus, emptiness and reveal are Compose state, updated from the Swing
  // listeners, so the enclosing Compose surface recomposes when they change.
  var focused by mutableStateOf(false)
    private set
  var empty by mutableStateOf(true)
    private set
  var revealed by mutableStateOf(false)
    private set

  init {
    SecretInputs.register(this)
    component.addFocusListener(object : FocusListener {
      override fun focusGained(event: FocusEvent) { focused = true }
      override fun focusLost(event: FocusEvent) { focused = false }
    })
    component.document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(event: DocumentEvent): Unit = track()
      override fun removeUpdate(event: DocumentEvent): Unit = track()
      override fun changedUpdate(event: DocumentEvent): Unit = track()
    })
  }

  /** Show or mask the secret. */
  fun reveal(show: Boolean) {
    revealed = show
    // A zero echo character makes JPasswordField paint the real characters, and the bullet
    // restores masking.
    component.echoChar = if (show) 0.toChar() else '•'
  }

  private fun track(): Unit {
    // Uses the document length, so emptiness is tracked without pulling the text out as a String.
    empty = component.getDocument().getLength() == 0
  }

  /**
   * The secret as UTF-8 bytes; the component is wiped and hidden again as soon
   * as they are taken, and the temporary buffers are zeroed.
   */
  fun takeBytes(): ByteArray {
    // Throws IllegalStateException when called off the Swing event thread.
    check(SwingUtilities.isEventDispatchThread())
    val characters = component.getPassword()
    // The field is emptied before encoding, so if encoding or the size check throws, the secret is
    // already gone from the field.
    component.setText("")
    reveal(false)
    try {
      val encoder = Charsets.UTF_8.newEncoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
      val encoded = encoder.encode(CharBuffer.wrap(characters))
      try {
        // The limit counts encoded bytes, not characters: 512 copies of "é" (two bytes each) pass,
        // and 513 throw IllegalArgumentException.
        require(encoded.remaining() <= 1024) { "La contraseña excede 1024 bytes UTF-8." }
        val bytes = ByteArray(encoded.remaining())
        encoded.get(bytes)
        return bytes
      } finally {
        // Zero the encoder's backing array if it has one.
        if (encoded.hasArray()) encoded.array().fill(0)
      }
    } finally {
      // Runs on every path, including encoding failures.
      characters.fill(0.toChar())
    }
  }

  /** Wipe the field and mask it again. */
  fun clear() {
    val copy = component.password
    copy.fill(0.toChar())
    component.setText("")
    reveal(false)
  }

  /** Final release: wipe and drop from the live-secrets registry. */
  override fun close() {
    clear()
    SecretInputs.remove(this)
  }
}
