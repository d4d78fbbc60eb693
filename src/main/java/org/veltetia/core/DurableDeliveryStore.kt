/*
 * Where a device keeps the delivery records it accepted, durably and write-once, before it
 * acknowledges them to the office; the desktop implements it in its profile folder.
 */
package org.veltetia.core

interface DurableDeliveryStore {
    /** Stores [record] under [itemId]; the same bytes again are a no-op, other bytes fail. */
    fun put(itemId: String, record: ByteArray)

    /** The record stored under [itemId], or null. */
    fun read(itemId: String): ByteArray?
}
