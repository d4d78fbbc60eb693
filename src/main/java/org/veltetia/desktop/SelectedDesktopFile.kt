/*
 * Holds a chosen file's name, MIME type and bytes, and zeroes the bytes on close.
 */
package org.veltetia.desktop

internal class SelectedDesktopFile(
    val name: String,
    val mime: String,
    val bytes: ByteArray,
) : AutoCloseable {
    override fun close() {
        bytes.fill(0)
    }
}
