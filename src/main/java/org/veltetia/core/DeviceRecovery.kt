/*
 * Recovery and replacement of a device: not written yet.
 */
package org.veltetia.core

internal class DeviceRecovery(private val c: SessionController) {
    suspend fun authorizeRecovery(enrollmentId: String, lostDeviceIds: Set<String>, identified: Boolean): Unit = TODO("Recovery and replacement of a device")
    suspend fun loadRecovery(recoveryId: String): Unit = TODO("Recovery and replacement of a device")
    suspend fun restartRecoveryInventory(recoveryId: String): Unit = TODO("Recovery and replacement of a device")
    suspend fun restoreReceivingBackup(sourceDeviceId: String, backup: ByteArray, secret: ByteArray): Unit = TODO("Recovery and replacement of a device")
    suspend fun clearRestoredBackups(): Unit = TODO("Recovery and replacement of a device")
    suspend fun activateReplacement(acceptLosses: Boolean): Unit = TODO("Recovery and replacement of a device")
    suspend fun refreshDeviceOperation(): Unit = TODO("Recovery and replacement of a device")
    suspend fun retryPendingDeviceOperation(): Unit = TODO("Recovery and replacement of a device")
    suspend fun discardPendingDeviceOperation(confirmed: Boolean): Unit = TODO("Recovery and replacement of a device")
}
