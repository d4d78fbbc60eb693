/*
 * Part of the stand-in office server: documents. Not written yet.
 */
package org.veltetia.stub

class DocumentService(private val office: Office) {
    fun routes() = with(office) {
    }
}
