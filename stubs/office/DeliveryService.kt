/*
 * Part of the stand-in office server: delivery of key parts between a person's own devices. A
 * batch lists the parts the source holds (named in an envelope, or delivered to it earlier) that
 * the target lacks, up to a batch limit, with a follow-up batch while more remain; a recovery batch
 * lists every part of the person the new device lacks, each from a device that can still hand it
 * over, if any. The office keeps the signed package the source sends, hands it only to the target,
 * and takes the target's signed acknowledgement of the exact record it stored. An inventory closes
 * when every item is accepted or declared lost; a linked device becomes active once its own closes.
 */
package org.veltetia.stub

import org.veltetia.core.DeliveryAcknowledgement
import org.veltetia.core.DeliveryBatchForm
import org.veltetia.core.DeliveryBatchReply
import org.veltetia.core.DeliveryClose
import org.veltetia.core.DeliveryItemInfo
import org.veltetia.core.DeliveryPackage
import org.veltetia.core.DeliveryTransfer
import org.veltetia.core.Encoding
import org.veltetia.core.OfficeProtocol
import org.veltetia.core.SourcePart
import org.veltetia.core.sha3

/** One key part of a version: the whole key or the client's part (index 0), or a lawyer's share. */
data class Part(val documentId: String, val version: Long, val role: String, val shareIndex: Int)

class DeliveryBatch(
    val id: String,
    val personId: String,
    val sourceDeviceId: String?,
    val targetDeviceId: String,
    val targetSigningKeyHash: String,
    val targetReceivingKey: String,
    val inventoryId: String,
    val recoveryId: String?,
    val expiresAt: Long,
) {
    val items = ArrayList<DeliveryItem>()
    var hasMore = false
    var state = "pending"
}

class DeliveryItem(val id: String, val batch: DeliveryBatch, val part: Part, val sourceDeviceId: String?) {
    var state = "pending"
    var transfer: DeliveryTransfer? = null
}

class DeliveryService(private val office: Office) {
    val batches = LinkedHashMap<String, DeliveryBatch>()
    val items = LinkedHashMap<String, DeliveryItem>()

    /** Items per batch: a stand-in setting, so a test can use a small one. */
    var batchLimit = 50

    /** The parts [deviceId] holds: named in a version's envelope, or delivered to it and accepted. */
    fun held(deviceId: String): Set<Part> = office.documents.stored.values.flatMap { document ->
        document.versions.flatMap { version ->
            version.envelope.recipients.filter { it.deviceId == deviceId }.map { Part(document.id, version.envelope.version, it.role, it.shareIndex) }
        }
    }.toSet() + items.values.filter { it.state == "accepted" && it.batch.targetDeviceId == deviceId }.map { it.part }

    /** Whether [deviceId] holds a delivered part of that version (joint openings ask this). */
    fun delivered(deviceId: String, documentId: String, version: Long): Boolean =
        items.values.any { it.state == "accepted" && it.batch.targetDeviceId == deviceId && it.part.documentId == documentId && it.part.version == version }

    /** "complete" or "complete_with_losses" once the last batch of the inventory closed with nothing more to hand over, else null. */
    fun closure(inventoryId: String): String? {
        val chain = batches.values.filter { it.inventoryId == inventoryId }
        val last = chain.lastOrNull()?.takeIf { it.state in CLOSED && !it.hasMore } ?: return null
        return if (chain.any { it.state == "complete_with_losses" }) "complete_with_losses" else last.state
    }

    /** The inventory of the newest batch from [sourceDeviceId] to [targetDeviceId] that was not cancelled. */
    fun latestInventory(sourceDeviceId: String?, targetDeviceId: String): String? =
        batches.values.lastOrNull { it.sourceDeviceId == sourceDeviceId && it.targetDeviceId == targetDeviceId && it.state != "canceled" }?.inventoryId

    fun item(id: String): DeliveryItem = items[id] ?: throw Refusal(404, "Elemento de entrega desconocido.")

    /** The wrapped key [deviceId] holds for [part]: its envelope key, or the package delivered to it. */
    fun sourcePart(deviceId: String, part: Part): SourcePart {
        val version = office.documents.version(office.documents.document(part.documentId), part.version)
        if (version.envelope.recipients.any { it.deviceId == deviceId && it.role == part.role && it.shareIndex == part.shareIndex }) {
            return SourcePart(version.keys.getValue(deviceId))
        }
        val delivered = items.values.lastOrNull { it.state == "accepted" && it.batch.targetDeviceId == deviceId && it.part == part }
            ?: throw Refusal(404, "Ese equipo no guarda esa parte.")
        return SourcePart(unpack(delivered.transfer!!).wrapped, delivered.id)
    }

    /**
     * Opens the next batch of an inventory: what the source holds, or in a recovery what the person
     * holds, that the target lacks and that no earlier batch of the inventory declared lost.
     */
    fun open(personId: String, source: String?, target: Triple<String, String, String>, inventoryId: String, recovery: Recovery?): DeliveryBatch {
        val lost = items.values.filter { it.batch.inventoryId == inventoryId && it.state == "lost" }.map { it.part }.toSet()
        val owned = held(target.first)
        val wanted = if (recovery == null) held(source!!).map { it to source } else personParts(personId).map { it to holder(it, personId, target.first, recovery) }
        val outstanding = wanted.filter { it.first !in owned && it.first !in lost }
        val batch = DeliveryBatch(freshId(), personId, source, target.first, target.second, target.third, inventoryId, recovery?.id, now() + 86_400)
        outstanding.take(batchLimit).forEach { (part, from) -> DeliveryItem(freshId(), batch, part, from).also { batch.items += it; items[it.id] = it } }
        batch.hasMore = outstanding.size > batchLimit
        batches[batch.id] = batch
        return batch
    }

    /** A cancelled batch stops counting; the deliveries it had accepted stay. */
    fun cancel(batch: DeliveryBatch) {
        batch.state = "canceled"
        batch.items.filter { it.state in DECLARABLE }.forEach { it.state = "canceled" }
    }

    private fun personParts(personId: String): Set<Part> = office.documents.stored.values.flatMap { document ->
        document.versions.flatMap { version ->
            version.envelope.recipients.filter { it.personId == personId }.map { Part(document.id, version.envelope.version, it.role, it.shareIndex) }
        }
    }.toSet()

    /** A lost device the recovery lists whose backup can bring [part] back, else a surviving device of the person, else none. */
    private fun holder(part: Part, personId: String, target: String, recovery: Recovery): String? =
        recovery.sourceDeviceIds.firstOrNull { part in held(it) }
            ?: office.registry.devices.values.firstOrNull { it.personId == personId && it.id != target && it.state != "revoked" && part in held(it.id) }?.id

    private fun unpack(transfer: DeliveryTransfer): DeliveryPackage = try {
        OfficeProtocol.json.decodeFromString(DeliveryPackage.serializer(), Encoding.base64(transfer.pkg).decodeToString())
    } catch (e: Exception) {
        throw Refusal(400, "Paquete de entrega ilegible.")
    }

    fun reply(batch: DeliveryBatch) = DeliveryBatchReply(
        batch.id, batch.state, batch.sourceDeviceId, batch.targetDeviceId, batch.expiresAt, batch.hasMore, batch.recoveryId,
        batch.items.map {
            DeliveryItemInfo(
                it.id, batch.id, it.part.documentId, it.part.version, it.state, it.sourceDeviceId, batch.targetDeviceId,
                it.part.role, it.part.shareIndex, batch.targetSigningKeyHash, batch.targetReceivingKey,
            )
        },
    )

    /** A batch of the session's person. */
    private fun owned(session: Session, batch: DeliveryBatch): DeliveryBatch {
        if (batch.personId != session.personId) throw Refusal(403, "El lote es de otra persona.")
        return batch
    }

    private fun pending(batch: DeliveryBatch): DeliveryBatch {
        if (batch.state != "pending") throw Refusal(409, "El lote ya no está abierto.")
        if (batch.expiresAt <= now()) throw Refusal(409, "El lote ha vencido.")
        return batch
    }

    private fun batch(call: Call) = owned(call.session(), batches[call.params[0]] ?: throw Refusal(404, "Lote desconocido."))

    fun routes() = with(office) {
        route("POST", "/api/delivery-batches") { call ->
            val session = call.session()
            val form = call.read<DeliveryBatchForm>()
            val source = registry.device(form.sourceDeviceId)
            val target = registry.device(form.targetDeviceId)
            if (source.id == target.id || listOf(source, target).any { it.personId != session.personId || it.state == "revoked" } || session.deviceId !in setOf(source.id, target.id)) {
                throw Refusal(403, "Solo entre dos equipos propios no revocados, desde uno de ellos.")
            }
            if (source.state != "active") throw Refusal(409, "El equipo de origen no está activo.")
            ok(reply(open(session.personId, source.id, Triple(target.id, target.signingKeyHash, Encoding.hex(target.receivingRaw)), freshId(), null)), 201)
        }
        route("GET", "/api/delivery-batches/{id}") { call -> ok(reply(batch(call))) }
        route("POST", "/api/delivery-batches/{id}/next") { call ->
            val batch = batch(call)
            if (batch.state !in CLOSED || !batch.hasMore || batches.values.last { it.inventoryId == batch.inventoryId } !== batch) throw Refusal(409, "No hay un lote siguiente que preparar.")
            val authorization = batch.recoveryId?.let { recovery.recovery(it) }
            val next = open(batch.personId, batch.sourceDeviceId, Triple(batch.targetDeviceId, batch.targetSigningKeyHash, batch.targetReceivingKey), batch.inventoryId, authorization)
            authorization?.batchId = next.id
            ok(reply(next), 201)
        }
        route("POST", "/api/delivery-batches/{id}/complete") { call ->
            val batch = pending(batch(call))
            val lost = call.read<DeliveryClose>().lost.toSet()
            if (lost.any { id -> batch.items.none { it.id == id && it.state in DECLARABLE } }) throw Refusal(409, "Solo se declaran perdidos elementos del lote aún no aceptados.")
            if (batch.items.any { it.state != "accepted" && it.id !in lost }) throw Refusal(409, "Quedan elementos sin aceptar: acéptelos o declárelos perdidos.")
            batch.items.filter { it.id in lost }.forEach { it.state = "lost" }
            batch.state = if (lost.isEmpty()) "complete" else "complete_with_losses"
            val target = registry.devices[batch.targetDeviceId]
            if (!batch.hasMore && target != null && target.state == "provisioning" && target.purpose == "link") target.state = "active"
            ok(reply(batch))
        }
        route("POST", "/api/delivery-batches/{id}/cancel") { call -> ok(reply(pending(batch(call)).also { cancel(it) })) }
        route("POST", "/api/delivery-items/{id}/transfer") { call ->
            val session = call.session()
            val item = item(call.params[0])
            val batch = pending(owned(session, item.batch))
            if (item.state != "pending") throw Refusal(409, "El elemento ya no espera entrega.")
            // In a recovery the new device hands itself the parts of a listed lost device whose backup it restored.
            val restoring = batch.recoveryId != null && session.deviceId == batch.targetDeviceId &&
                item.sourceDeviceId in recovery.current(session, batch.recoveryId).sourceDeviceIds
            if (session.deviceId != item.sourceDeviceId && !restoring) throw Refusal(403, "Solo el equipo de origen entrega este elemento.")
            val transfer = call.read<DeliveryTransfer>()
            val bytes = runCatching { Encoding.base64(transfer.pkg) }.getOrElse { throw Refusal(400, "Paquete de entrega ilegible.") }
            requireSigned(registry.device(session.deviceId).signingSpki, OfficeProtocol.statement("delivery", Encoding.hex(sha3(bytes))), transfer.signature, 400)
            val pkg = unpack(transfer)
            if (pkg.itemId != item.id || pkg.senderDeviceId != session.deviceId || pkg.targetDeviceId != batch.targetDeviceId ||
                pkg.wrapped.deviceId != batch.targetDeviceId || Part(pkg.documentId, pkg.version, pkg.role, pkg.shareIndex) != item.part
            ) {
                throw Refusal(400, "El paquete no corresponde al elemento.")
            }
            item.transfer = transfer
            item.state = "delivered"
            ok(reply(batch))
        }
        route("GET", "/api/delivery-items/{id}/package") { call ->
            val item = item(call.params[0])
            if (call.session().deviceId != item.batch.targetDeviceId) throw Refusal(403, "Solo el equipo destino recibe el paquete.")
            ok(item.transfer?.takeIf { item.state in setOf("delivered", "accepted") } ?: throw Refusal(409, "El elemento aún no se ha entregado."))
        }
        route("POST", "/api/delivery-items/{id}/accept") { call ->
            val session = call.session()
            val item = item(call.params[0])
            val batch = pending(item.batch)
            if (session.deviceId != batch.targetDeviceId) throw Refusal(403, "Solo el equipo destino acusa la entrega.")
            val form = call.read<DeliveryAcknowledgement>()
            requireSigned(registry.device(session.deviceId).signingSpki, OfficeProtocol.statement("delivery-accepted", item.id, form.recordSha3), form.signature)
            val record = OfficeProtocol.json.encodeToString(DeliveryTransfer.serializer(), item.transfer ?: throw Refusal(409, "El elemento aún no se ha entregado."))
            if (Encoding.hex(sha3(record.toByteArray())) != form.recordSha3) throw Refusal(409, "El acuse no es del paquete entregado.")
            if (item.state != "delivered" && item.state != "accepted") throw Refusal(409, "El elemento no espera acuse.")
            item.state = "accepted"
            ok(reply(batch))
        }
        route("GET", "/api/documents/{id}/versions/{version}/deliveries") { call ->
            val deviceId = call.session().deviceId
            val version = call.params[1].toLongOrNull() ?: 0
            ok(items.values.filter { it.state == "accepted" && it.batch.targetDeviceId == deviceId && it.part.documentId == call.params[0] && it.part.version == version }.map { it.id })
        }
    }

    private companion object {
        val CLOSED = setOf("complete", "complete_with_losses")
        val DECLARABLE = setOf("pending", "delivered")
    }
}
