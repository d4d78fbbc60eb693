/*
 * Replacement and recovery of a device through the real controller and the stand-in office over
 * HTTP: the cut-over of a substitute, the administrator's grant and a recovery from a lost
 * device's backup, restarting the inventory, a device operation whose answer was lost, and the
 * refusals the activation and the restore rest on.
 */
package org.veltetia.core

import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RecoveryTest {
    /**
     * Ties the recovering device to the holding it came from and to the lost device's backup,
     * which callers read as backup bytes at index 0 and secret at index 1.
     */
    private class Recovering(val holder: Holder, val device: SessionController, val lostBackup: Array<ByteArray>) {
        /**
         * A getter, so each access reads the device's current recovery view and sees state changed
         * by later calls; it throws if no authorization is loaded.
         */
        val authorization get() = device.recovery.value.authorization!!
    }

    /** The client's first device is lost after backing up its receiving key; a new one is granted its recovery. */
    private fun recovering(office: OfficeFixture): Recovering {
        val holder = clientHolding(office, "direct")
        // The backup of the client's receiving key is taken before the new device exists.
        val backup = NativeBridge.backupCreate(holder.client.keys.handle())
        val device = office.device(office.standIn.deviceConfig(holder.client.config.personId, "recover"))
        runBlocking {
            device.enroll()
            // Enrolling with purpose "recover" for an existing person waits for a recovery grant
            // rather than plain approval.
            assertEquals("awaiting_recovery", device.state.value.enrollmentState)
            holder.admin.inspectEnrollment(device.state.value.enrollmentId!!)
            // The grant names the lost client's device as the only source; the last test shows
            // other devices are refused.
            holder.admin.authorizeRecovery(device.state.value.enrollmentId!!, setOf(holder.client.config.deviceId), true)
            pollEnrollment(device)
            device.login()
            device.loadRecovery(holder.admin.recovery.value.authorization!!.id)
        }
        return Recovering(holder, device, backup)
    }

    /**
     * Backs up the device's own keys and verifies that backup; activation is refused until this
     * has run.
     */
    private fun verifyOwnBackup(device: SessionController) = runBlocking {
        val (backup, secret) = NativeBridge.backupCreate(device.keys.handle())
        device.verifyReceivingBackup(backup, secret, true)
    }

    @Test
    fun aSubstituteReceivesTheInventoryAndCutsOverOnceItsBackupIsVerified(): Unit = OfficeFixture().use { office ->
        val holder = clientHolding(office, "direct")
        val old = holder.client
        // The substitute enrolls with purpose "replace", naming the device it replaces, and
        // handOver passes it the inventory.
        val substitute = office.approved(holder.admin, old.config.personId, "replace", old.config.deviceId)
        handOver(old, substitute)
        assertTrue(substitute.recovery.value.canActivate)
        // Without a verified backup, activation fails through the message rather than by throwing.
        runBlocking { substitute.activateReplacement(false) }
        assertEquals("La activación requiere el respaldo verificado de este equipo.", substitute.recovery.value.message)
        verifyOwnBackup(substitute)
        runBlocking { substitute.activateReplacement(false) }
        assertEquals("completed", substitute.recovery.value.operation!!.state)
        val registry = office.standIn.office.registry
        // After cut-over the registry holds the old device as revoked and the substitute as
        // active.
        assertEquals("revoked" to "active", registry.device(old.config.deviceId).state to registry.device(substitute.config.deviceId).state)
        // Parses the authority's CRL with the JDK X.509 factory to check that the old device's
        // signing certificate is listed.
        val crl = CertificateFactory.getInstance("X.509").generateCRL(office.standIn.office.authority.crl.inputStream()) as X509CRL
        assertTrue(crl.isRevoked(registry.device(old.config.deviceId).signing))
        runBlocking { substitute.login() }
        assertEquals("normal", substitute.state.value.scope)
    }

    @Test
    fun aRecoveredDeviceRestoresTheLostBackupReconcilesItsPartsAndActivates(): Unit = OfficeFixture().use { office ->
        val recovering = recovering(office)
        val device = recovering.device
        val lost = recovering.holder.client.config.deviceId
        runBlocking {
            // Restoring the lost backup records the lost device as a restored source.
            device.restoreReceivingBackup(lost, recovering.lostBackup[0], recovering.lostBackup[1])
            assertEquals(listOf(lost), device.recovery.value.restoredSourceDeviceIds)
            device.loadDeliveryBatch(recovering.authorization.batchId!!)
            assertEquals(listOf(lost), device.recovery.value.items.map { it.sourceDeviceId })
            // Clearing the restored backups empties that list but leaves the batch items accepted.
            device.clearRestoredBackups()
            assertEquals(emptyList<String>(), device.recovery.value.restoredSourceDeviceIds)
            assertEquals(listOf("accepted"), device.recovery.value.items.map { it.state })
            // Closing the inventory with no declared losses makes the authorization ready; the
            // backup check then lets activation complete.
            device.finishDeliveryInventory(emptySet())
            assertEquals("ready", recovering.authorization.state)
            verifyOwnBackup(device)
            device.activateReplacement(false)
            assertEquals("completed", device.recovery.value.operation!!.state)
            device.login()
            // Opening the holding's document shows the restored key reads what was addressed to
            // the lost device.
            val document = recovering.holder.documents.single()
            device.selectCase(document.caseId)
            device.openDocument(document)
            assertEquals("Acta 0", device.documents.value.opened!!.previewText)
        }
    }

    @Test
    fun restartingTheInventoryMakesEarlierBatchesStopCountingAndLossesMustBeAccepted(): Unit = OfficeFixture().use { office ->
        val recovering = recovering(office)
        val device = recovering.device
        verifyOwnBackup(device)
        runBlocking {
            val first = recovering.authorization.batchId!!
            device.loadDeliveryBatch(first)
            // Closes the first batch declaring every item lost.
            device.finishDeliveryInventory(device.recovery.value.items.map { it.id }.toSet())
            assertEquals("ready", recovering.authorization.state)
            // Restarting issues a new batch id and returns the authorization to pending, and the
            // device's batch follows it.
            device.restartRecoveryInventory(recovering.authorization.id)
            assertNotEquals(first, recovering.authorization.batchId)
            assertEquals("pending" to recovering.authorization.batchId, recovering.authorization.state to device.recovery.value.batch!!.id)
            // Even when losses are accepted, activation is refused while the new inventory is
            // open; the closed first batch no longer counts.
            device.activateReplacement(true)
            assertEquals("El inventario no está cerrado.", device.recovery.value.message)
            device.finishDeliveryInventory(device.recovery.value.items.map { it.id }.toSet())
            device.activateReplacement(false)
            // Once closed, declared losses must be accepted explicitly: false is refused, true
            // completes.
            assertEquals("Acepte las pérdidas declaradas para activar.", device.recovery.value.message)
            device.activateReplacement(true)
            assertEquals("completed", device.recovery.value.operation!!.state)
        }
    }

    @Test
    fun anOperationWhoseAnswerWasLostStaysPendingUntilLearntOrDiscarded(): Unit = OfficeFixture().use { office ->
        val holder = clientHolding(office, "direct")
        val substitute = office.approved(holder.admin, holder.client.config.personId, "replace", holder.client.config.deviceId)
        handOver(holder.client, substitute)
        verifyOwnBackup(substitute)
        val standIn = office.standIn.office
        val saved = office.saved.getValue(substitute.config.deviceId)
        // Pending means shown in the recovery view and also held in the most recent record saved
        // for the substitute.
        fun pending() = substitute.recovery.value.let { it.hasPendingMutation && it.pendingOperation } && saved.last().pendingMutation != null
        runBlocking {
            // With the recovery service unreachable, activation's answer is lost and the mutation
            // stays pending.
            standIn.recovery.unreachable = true
            substitute.activateReplacement(false)
            assertTrue(pending())
            // A refresh cannot learn the outcome while unreachable, so nothing changes.
            substitute.refreshDeviceOperation()
            assertTrue(pending())
            // Discarding clears both view and saved record; the registry still shows provisioning,
            // so that activation never reached the office.
            substitute.discardPendingDeviceOperation(true)
            assertFalse(substitute.recovery.value.hasPendingMutation)
            assertNull(saved.last().pendingMutation)
            assertEquals("provisioning", standIn.registry.device(substitute.config.deviceId).state)

            substitute.activateReplacement(false)
            assertTrue(pending())
            standIn.recovery.unreachable = false
            // With the service back, retrying sends the operation again, clears the pending state
            // and makes the device active.
            substitute.retryPendingDeviceOperation()
            assertFalse(pending())
            assertEquals("active", standIn.registry.device(substitute.config.deviceId).state)
            substitute.refreshDeviceOperation()
            assertEquals("completed", substitute.recovery.value.operation!!.state)
        }
    }

    @Test
    fun restoringRefusesAnUnlistedDeviceAnotherDevicesBackupAndAnExpiredAuthorization(): Unit = OfficeFixture().use { office ->
        val recovering = recovering(office)
        val device = recovering.device
        val admin = recovering.holder.admin
        val (adminBackup, adminSecret) = NativeBridge.backupCreate(admin.keys.handle())
        val lost = recovering.holder.client.config.deviceId
        // The admin's device is not in the grant; the admin's backup offered as the lost device's
        // belongs to another device.
        val refusals = listOf(
            Triple(admin.config.deviceId, adminBackup to adminSecret, "La autorización no incluye ese equipo."),
            Triple(lost, adminBackup to adminSecret, "El respaldo no es de ese equipo."),
        )
        for ((source, pair, message) in refusals) {
            // Each refusal throws ClientProblem and also leaves its reason in the recovery view.
            assertThrows(ClientProblem::class.java) { runBlocking { device.restoreReceivingBackup(source, pair.first, pair.second) } }
            assertEquals(message, device.recovery.value.message)
        }
        // Moves the authorization's expiry one second into the past, so even the right backup is
        // refused.
        office.standIn.office.recovery.recovery(recovering.authorization.id).expiresAt = System.currentTimeMillis() / 1000 - 1
        assertThrows(ClientProblem::class.java) { runBlocking { device.restoreReceivingBackup(lost, recovering.lostBackup[0], recovering.lostBackup[1]) } }
        assertEquals("La autorización de recuperación no está vigente.", device.recovery.value.message)
        // No refused restore leaves a restored source behind.
        assertEquals(emptyList<String>(), device.recovery.value.restoredSourceDeviceIds)
    }
}
