/*
 * Part of the stand-in office server: joint openings and rotation. Not written yet.
 */
package org.veltetia.stub

class OpeningService(private val office: Office) {
    /** Lets the holder of an authorized rotation request publish the version after [version]. */
    fun acceptRotation(requestId: String, session: Session, documentId: String, version: Long): Unit = TODO("Joint openings and rotation")

    /** Closes the opening requests of a version that a newer one replaced. */
    fun versionReplaced(documentId: String, version: Long) {
    }

    fun routes() = with(office) {
    }
}
