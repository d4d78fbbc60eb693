/*
 * Delivery of shares between a person's own devices: not written yet.
 */
package org.veltetia.core

internal class Deliveries(private val c: SessionController) {
    /** A share of [verified] that was delivered to this device and kept in its store, checked; null when none. */
    fun heldShare(verified: VerifiedVersion): Holding? = null

    suspend fun createDeliveryBatch(sourceDeviceId: String, targetDeviceId: String): Unit = TODO("Delivery of shares between a person's own devices")
    suspend fun loadDeliveryBatch(batchId: String): Unit = TODO("Delivery of shares between a person's own devices")
    suspend fun refreshDeliveryBatch(batchId: String): Unit = TODO("Delivery of shares between a person's own devices")
    suspend fun selectDeliveryItem(itemId: String): Unit = TODO("Delivery of shares between a person's own devices")
    suspend fun transferReceivedShare(itemId: String): Unit = TODO("Delivery of shares between a person's own devices")
    suspend fun acceptVerifiedShare(itemId: String): Unit = TODO("Delivery of shares between a person's own devices")
    suspend fun finishDeliveryInventory(lost: Set<String>): Unit = TODO("Delivery of shares between a person's own devices")
    suspend fun createNextDeliveryBatch(): Unit = TODO("Delivery of shares between a person's own devices")
    suspend fun cancelDeliveryBatch(): Unit = TODO("Delivery of shares between a person's own devices")
}
