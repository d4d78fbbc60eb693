/*
 * Part of the stand-in office server: signatures. Not written yet.
 */
package org.veltetia.stub

class EndorsementService(private val office: Office) {
    fun routes() = with(office) {
    }
}
