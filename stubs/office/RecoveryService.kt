/*
 * Part of the stand-in office server: recovery and replacement of a device. Not written yet.
 */
package org.veltetia.stub

class RecoveryService(private val office: Office) {
    fun routes() = with(office) {
    }
}
