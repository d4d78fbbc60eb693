/*
 * Singleton function value that hands any string to copyToClipboard unchanged.
 */
package org.veltetia.desktop.ui

internal object CopyToClipboardAction : (String) -> Unit {
  override fun invoke(value: String): Unit = copyToClipboard(value)
}
