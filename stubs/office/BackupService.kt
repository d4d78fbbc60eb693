/*
 * Part of the stand-in office server: receiving-key backups. Not written yet.
 */
package org.veltetia.stub

class BackupService(private val office: Office) {
    fun routes() = with(office) {
    }
}
