/*
 * Delivery of key parts between a person's own devices, through the real controller and the
 * stand-in office over HTTP: a linked device receives the parts and can use them, inventories
 * close complete or with losses and continue in batches, tampered or misaddressed packages are
 * refused, the durable store is write-once, and only unaccepted items can be declared lost.
 */
package org.veltetia.core

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.veltetia.desktop.storage.DesktopDeliveryStore

/** The administrator (the only lawyer) and a client whose first device holds one document per case mode. */
internal class Holder(val admin: SessionController, val client: SessionController, val documents: List<DocumentItem>)

internal fun clientHolding(office: OfficeFixture, vararg modes: String): Holder {
    val admin = office.admin()
    val client = office.approved(admin, office.person(admin, "Clienta", "client"), "initial")
    val documents = modes.mapIndexed { index, mode ->
        val draft = CaseDraft("EXP-$index", client.config.personId, listOf(admin.config.personId), admin.config.personId, 1, mode)
        office.case(admin, draft, admin)
        val recipients = listOf(admin, client).associate { it.config.personId to it.config.deviceId }
        runBlocking { admin.uploadFile("acta.txt", "text/plain; charset=utf-8", "Acta $index".toByteArray(), recipients, null, mode.takeIf { it == "direct" }) }
        admin.documents.value.documents.single()
    }
    return Holder(admin, client, documents)
}

/** Every item of a fresh batch from [source] to [target] delivered and accepted; the inventory is then closed. */
internal fun handOver(source: SessionController, target: SessionController) = runBlocking {
    source.createDeliveryBatch(source.config.deviceId, target.config.deviceId)
    target.loadDeliveryBatch(source.recovery.value.batch!!.id)
    source.recovery.value.items.forEach { source.transferReceivedShare(it.id); target.acceptVerifiedShare(it.id) }
    target.finishDeliveryInventory(emptySet())
}

class DeliveryTest {
    @Test
    fun aLinkedDeviceReceivesTheClientsPartsThenOpensAndHoldsThem(): Unit = OfficeFixture().use { office ->
        val holder = clientHolding(office, "direct", "joint")
        val client = holder.client
        val linked = office.approved(holder.admin, client.config.personId, "link")
        runBlocking {
            client.createDeliveryBatch(client.config.deviceId, " ${linked.config.deviceId} ")
            val batch = client.recovery.value.batch!!
            assertEquals(2, batch.itemCount)
            linked.loadDeliveryBatch(batch.id)
            assertEquals(client.recovery.value.items, linked.recovery.value.items)
            for (item in linked.recovery.value.items) {
                client.selectDeliveryItem(item.id)
                assertTrue(client.recovery.value.canDeliver)
                client.transferReceivedShare(item.id)
                linked.refreshDeliveryBatch(batch.id)
                linked.selectDeliveryItem(item.id)
                assertTrue(linked.recovery.value.canAccept)
                linked.acceptVerifiedShare(item.id)
                assertTrue(linked.deliveryStore.read(item.id) != null)
            }
            assertEquals(listOf("accepted", "accepted"), linked.recovery.value.items.map { it.state })
            linked.finishDeliveryInventory(emptySet())
            assertEquals("complete", linked.recovery.value.batch!!.state)
            linked.login()
            assertEquals("normal", linked.state.value.scope)
            val (direct, joint) = holder.documents
            linked.selectCase(direct.caseId)
            linked.openDocument(direct)
            assertEquals("Acta 0", linked.documents.value.opened!!.previewText)
            val share = linked.documentDesk.ownHolding(linked.documentDesk.verifiedVersion(joint.id, 1))
            assertEquals(Triple(linked.config.deviceId, "client", 0), Triple(share.deviceId, share.role, share.shareIndex))
        }
    }

    @Test
    fun inventoriesCloseCompleteOrWithLossesContinueInBatchesAndCancellingKeepsTheAccepted(): Unit = OfficeFixture().use { office ->
        val holder = clientHolding(office, "direct", "direct")
        val client = holder.client
        val linked = office.approved(holder.admin, client.config.personId, "link")
        office.standIn.office.deliveries.batchLimit = 1
        runBlocking {
            handOver(client, linked)
            val first = linked.recovery.value.batch!!
            assertEquals("complete" to true, first.state to first.hasMore)
            linked.createNextDeliveryBatch()
            val second = linked.recovery.value.items.single()
            client.loadDeliveryBatch(second.batchId)
            client.transferReceivedShare(second.id)
            client.cancelDeliveryBatch()
            assertEquals("canceled", client.recovery.value.batch!!.state)
            linked.loadDeliveryBatch(first.id)
            assertEquals("accepted", linked.recovery.value.items.single().state)
            assertEquals("provisioning", office.standIn.office.registry.device(linked.config.deviceId).state)

            client.createDeliveryBatch(client.config.deviceId, linked.config.deviceId)
            val remaining = client.recovery.value.items.single()
            assertEquals(second.documentId, remaining.documentId)
            client.finishDeliveryInventory(setOf(remaining.id))
            assertEquals("complete_with_losses", client.recovery.value.batch!!.state)
            assertEquals("active", office.standIn.office.registry.device(linked.config.deviceId).state)
        }
    }

    @Test
    fun aPackageAlteredInTransitOrAddressedToAnotherDeviceIsRefused(): Unit = OfficeFixture().use { office ->
        val holder = clientHolding(office, "direct")
        val client = holder.client
        val targets = List(2) { office.approved(holder.admin, client.config.personId, "link") }
        val items = targets.map { target ->
            runBlocking { client.createDeliveryBatch(client.config.deviceId, target.config.deviceId) }
            client.recovery.value.items.single().also { runBlocking { client.transferReceivedShare(it.id); target.loadDeliveryBatch(it.batchId) } }
        }
        val stored = office.standIn.office.deliveries.items
        val genuine = stored.getValue(items[1].id).transfer!!
        stored.getValue(items[0].id).transfer = genuine
        val altered = Encoding.base64(genuine.pkg).decodeToString().replace("\"role\":\"client\"", "\"role\":\"lawyer\"")
        stored.getValue(items[1].id).transfer = genuine.copy(pkg = Encoding.base64(altered.toByteArray()))
        val refusals = listOf("La entrega no está dirigida a este equipo.", "La firma de la entrega no es válida.")
        targets.zip(items).zip(refusals).forEach { (pair, message) ->
            val (target, item) = pair
            runBlocking { target.acceptVerifiedShare(item.id) }
            assertEquals(message, target.recovery.value.message)
            assertNull(target.deliveryStore.read(item.id))
            assertEquals("delivered", stored.getValue(item.id).state)
        }
        runBlocking { client.createDeliveryBatch(client.config.deviceId, holder.admin.config.deviceId) }
        assertEquals("Solo entre dos equipos propios no revocados, desde uno de ellos.", client.recovery.value.message)
    }

    @Test
    fun theDurableStoreIsWriteOnce() {
        val store = DesktopDeliveryStore(Files.createTempDirectory("sd-store").resolve("deliveries"))
        val id = "0123456789abcdef0123456789abcdef"
        store.put(id, byteArrayOf(1, 2))
        store.put(id, byteArrayOf(1, 2))
        assertThrows(IllegalStateException::class.java) { store.put(id, byteArrayOf(3)) }
        assertArrayEquals(byteArrayOf(1, 2), store.read(id))
        assertThrows(IllegalArgumentException::class.java) { store.put("0".repeat(32), byteArrayOf(1)) }
    }

    @Test
    fun onlyItemsNotYetAcceptedCanBeDeclaredLost() {
        val items = listOf("pending", "delivered", "accepted", "lost", "canceled").map { DeliveryItemInfo(it, "b", "d", 1, it, null, "t", "client", 0, "", "") }
        assertEquals(listOf("pending", "delivered"), items.filter(DeliveryLossSelection::canDeclare).map { it.id })
        assertEquals(setOf("delivered"), DeliveryLossSelection.reconcile(setOf("delivered", "accepted", "gone"), items))
    }
}
