/*
 * Delivery of shares between a person's own devices: not written yet.
 */
package org.veltetia.core

internal class Deliveries(private val c: SessionController) {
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
