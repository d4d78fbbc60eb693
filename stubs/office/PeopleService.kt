/*
 * Part of the stand-in office server: register people and invite their devices. Not written yet.
 */
package org.veltetia.stub

class PeopleService(private val office: Office) {
    fun routes() = with(office) {
    }
}
