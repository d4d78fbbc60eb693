/*
 * Part of the stand-in office server: delivery of shares between a person's own devices. Not written yet.
 */
package org.veltetia.stub

class DeliveryService(private val office: Office) {
    fun routes() = with(office) {
    }
}
