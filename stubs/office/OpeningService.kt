/*
 * Part of the stand-in office server: joint openings and rotation. Not written yet.
 */
package org.veltetia.stub

class OpeningService(private val office: Office) {
    fun routes() = with(office) {
    }
}
