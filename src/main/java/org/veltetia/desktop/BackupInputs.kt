/*
 * Holds a backup and its decoded secret, and zero-fills both arrays on close.
 */
package org.veltetia.desktop

class BackupInputs(val backup: ByteArray, val secret: ByteArray) : AutoCloseable {
    override fun close() {
        backup.fill(0)
        secret.fill(0)
    }
}
