/*
 * Renders a Compose outlined password field whose text box is a Swing JPasswordField hosted
 * through SwingPanel, with a show or hide toggle and a floating label. rememberSecretInput ties
 * one SecretInput to the composition and closes it when it leaves. SecretField reads that input's
 * focused and revealed state on each composition and restyles the Swing component on every update
 * pass. takeSecrets collects bytes from several inputs, all or nothing.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import javax.swing.JPasswordField
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

private const val HIDDEN = '\u2022'

// When true, the Swing password field is replaced by an empty placeholder box.
val LocalOffscreen: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

// Takes the bytes of every input; on failure wipes what was taken, clears all inputs and returns null.
fun takeSecrets(vararg inputs: SecretInput): List<ByteArray>? {
    val captured = mutableListOf<ByteArray>()
    return try {
        // Inputs are taken in argument order, so each result index matches its argument position;
        // if the third throws, the two arrays already captured are zeroed below.
        inputs.forEach { captured += it.takeBytes() }
        captured
    } catch (_: Exception) {
        captured.forEach { it.fill(0) }
        // Every input is cleared, those already taken and those never reached alike.
        inputs.forEach { it.clear() }
        null
    }
}

@Composable
fun rememberSecretInput(): SecretInput {
    val input = remember { SecretInput() }
    // Keyed on the remembered input, which never changes, so close runs once, when the field
    // leaves composition.
    DisposableEffect(input) {
        onDispose { input.close() }
    }
    return input
}

@Composable
fun SecretField(label: String, input: SecretInput, enabled: Boolean, container: Color = MaterialTheme.colorScheme.surface) {
    val shapes = MaterialTheme.shapes
    val colors = MaterialTheme.colorScheme
    // A disabled field never shows focused styling, even while the Swing component holds focus.
    val focused = input.focused && enabled
    val labelColor = if (focused) colors.primary else colors.onSurfaceVariant
    // Disabled wins over focused: a disabled, focused field gets onSurface at 38% alpha and a 1dp
    // border, since focused is already false.
    val outline = if (!enabled) colors.onSurface.copy(alpha = 0.38f) else if (focused) colors.primary else colors.outline
    Box(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier.fillMaxWidth().height(56.dp)
                .border(if (focused) 2.dp else 1.dp, outline, shapes.extraSmall)
                .padding(start = 16.dp, end = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (LocalOffscreen.current) {
                // Same weight and height as the Swing panel, so the row and the toggle button keep
                // their layout.
                Box(Modifier.weight(1f).height(40.dp))
            } else {
                SwingPanel(
                    factory = { input.component },
                    modifier = Modifier.weight(1f).height(40.dp),
                    background = container,
                    update = {
                        it.isEnabled = enabled
                        it.accessibleContext.accessibleName = label
                        it.themeField(colors, container)
                    },
                )
            }
            // Read once so the icon, its description and the toggle action agree; a click passes
            // the negation.
            val revealed = input.revealed
            HintedIconButton(
                if (revealed) SdocIcons.visibilityOff else SdocIcons.visibility,
                if (revealed) "Ocultar contraseña" else "Mostrar contraseña",
                { input.reveal(!revealed) },
                enabled,
            )
        }
        // Drawn after the Row, so it sits on top; the -8dp offset against the Box's 8dp top
        // padding lays it across the border, and its background masks the line.
        Text(
            label,
            modifier = Modifier.offset(x = 12.dp, y = (-8).dp).background(container).padding(horizontal = 4.dp),
            style = MaterialTheme.typography.bodySmall,
            color = labelColor,
        )
    }
}

private fun JPasswordField.themeField(colors: ColorScheme, container: Color) {
    isOpaque = true
    background = container.into()
    foreground = colors.onSurface.into()
    disabledTextColor = colors.onSurface.copy(alpha = 0.38f).into()
    caretColor = colors.primary.into()
    selectionColor = colors.primaryContainer.into()
    selectedTextColor = colors.onPrimaryContainer.into()
    // Removes the Swing border so only the Compose outline shows.
    border = EmptyBorder(0, 0, 0, 0)
}

/**
 * The true flag keeps the alpha from toArgb, so the 38% disabled text color stays translucent.
 */
private fun Color.into(): java.awt.Color = java.awt.Color(toArgb(), true)

/*
 * Wraps a Swing password field for a Compose desktop UI and mirrors its focus, emptiness and
 * reveal mode into Compose state from Swing listeners. Each instance enrolls in SecretInputs when
 * constructed and leaves it on close. The secret leaves the field only through takeBytes, which
 * empties and re-masks the field before encoding.
 */
/** A password entry whose content can be revealed, taken as bytes and wiped. */
class SecretInput : AutoCloseable {
  val component: JPasswordField = JPasswordField().apply {
    columns = 32
    echoChar = HIDDEN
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
    component.echoChar = if (show) 0.toChar() else HIDDEN
  }

  private fun track(): Unit {
    // Uses the document length, so emptiness is tracked without pulling the text out as a String.
    empty = component.document.length == 0
  }

  /**
   * The secret as UTF-8 bytes; the component is wiped and hidden again as soon
   * as they are taken, and the temporary buffers are zeroed.
   */
  fun takeBytes(): ByteArray {
    // Throws IllegalStateException when called off the Swing event thread.
    check(SwingUtilities.isEventDispatchThread())
    val characters = component.password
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
