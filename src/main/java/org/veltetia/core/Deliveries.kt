/*
 * Delivery of a person's key parts between that person's own devices. The source device unwraps
 * its own part of a version and wraps it again to the target device's certified receiving key,
 * signing the package; the target checks that signature, that the package is addressed to it and
 * that the part matches the commitment in the author-signed envelope, stores the record durably
 * and only then acknowledges it. A part delivered here is later read back from that store and
 * checked again, so this device can open the version and take part in its joint openings. The
 * office keeps the batches (a size limit each, a follow-up batch while more parts remain) and
 * their items; an inventory closes when every item is accepted or explicitly declared lost.
 */
package org.veltetia.core

import java.security.GeneralSecurityException
import kotlinx.coroutines.flow.update
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable

@Serializable
data class DeliveryBatchForm(val sourceDeviceId: String, val targetDeviceId: String)

/** A batch and its items; a recovery batch has no single source and names its recovery. */
@Serializable
data class DeliveryBatchReply(
    val id: String,
    val state: String,
    val sourceDeviceId: String? = null,
    val targetDeviceId: String,
    val expiresAt: Long,
    val hasMore: Boolean,
    val recoveryId: String? = null,
    val items: List<DeliveryItemInfo>,
)

/** What the sending device signs: one part, wrapped to the target, tied to the envelope it belongs to. */
@Serializable
data class DeliveryPackage(
    val itemId: String,
    val documentId: String,
    val version: Long,
    val role: String,
    val shareIndex: Int,
    val senderDeviceId: String,
    val targetDeviceId: String,
    val envelopeSha3: String,
    val wrapped: WrappedKey,
)

/** The package (JSON, base64) and the sender's signature; the target stores exactly this as its record. */
@Serializable
data class DeliveryTransfer(val pkg: String, val signature: String)

@Serializable
data class DeliveryAcknowledgement(val recordSha3: String, val signature: String)

@Serializable
data class DeliveryClose(val lost: List<String>)

/** An id typed or pasted by the user, trimmed; anything but 32 lowercase hex is refused. */
internal fun requireId(text: String): String =
    text.trim().also { if (!HEX_ID.matches(it)) throw ClientProblem("Identificador inválido: se esperan 32 cifras hexadecimales.") }

/** What a delivered part is wrapped under: its place in the version, the target device and the item. */
internal fun deliveryContext(itemId: String, documentId: String, version: Long, role: String, shareIndex: Int, deviceId: String) =
    DocumentCrypto.context(documentId, version, role, shareIndex, deviceId) + "|delivery|$itemId"

internal class Deliveries(private val c: SessionController) {
    private val me get() = c.config.deviceId

    /**
     * A part of [verified] delivered to this device, read from its store and checked again (addressed
     * here, matching the envelope's commitment); null when none. The sender's signature was checked on
     * acceptance and is not asked for again, since a replaced sender is revoked by then.
     */
    fun heldShare(verified: VerifiedVersion): Holding? {
        val envelope = verified.envelope
        if (envelope.recipients.none { it.personId == c.config.personId } || envelope.recipients.any { it.deviceId == me }) return null
        val ids = c.office.list<String>("/documents/${envelope.documentId}/versions/${envelope.version}/deliveries")
        val (id, record) = ids.firstNotNullOfOrNull { id -> c.deliveryStore.read(id)?.let { id to it } } ?: return null
        return open(id, OfficeProtocol.json.decodeFromString(DeliveryTransfer.serializer(), record.decodeToString()), verified, null)
    }

    suspend fun createDeliveryBatch(sourceDeviceId: String, targetDeviceId: String) = c.act(c::sayRecovery) {
        val reply = c.office.post<DeliveryBatchForm, DeliveryBatchReply>("/delivery-batches", DeliveryBatchForm(requireId(sourceDeviceId), requireId(targetDeviceId)))
        show(reply)
        c.sayRecovery("Lote preparado con ${reply.items.size} elementos.")
    }

    suspend fun loadDeliveryBatch(batchId: String) = c.act(c::sayRecovery) { load(batchId); c.sayRecovery("Lote cargado.") }

    suspend fun refreshDeliveryBatch(batchId: String) = c.act(c::sayRecovery) { load(batchId); c.sayRecovery("Lote sincronizado.") }

    suspend fun selectDeliveryItem(itemId: String) = c.act(c::sayRecovery) {
        val item = item(itemId)
        c.recoveryState.update { flags(it.copy(selectedItem = item)) }
    }

    /** "Entregar parte": this device's own part of the item's version, wrapped again to the target. */
    suspend fun transferReceivedShare(itemId: String) = c.act(c::sayRecovery) {
        val item = item(itemId)
        if (item.sourceDeviceId != me) throw ClientProblem("Este equipo no es el origen de ese elemento.")
        val verified = c.documentDesk.verifiedVersion(item.documentId, item.version)
        val own = c.documentDesk.ownHolding(verified)
        try {
            if (own.role != item.role || own.shareIndex != item.shareIndex) throw ClientProblem("El elemento no es la parte que guarda este equipo.")
            show(send(item, verified, own.material))
        } finally {
            own.material.fill(0)
        }
        c.sayRecovery("Parte entregada al equipo ${item.targetDeviceId.take(8)}.")
    }

    suspend fun acceptVerifiedShare(itemId: String) = c.act(c::sayRecovery) {
        show(receive(item(itemId)))
        c.sayRecovery("Entrega verificada, guardada en este equipo y acusada.")
    }

    /** "Cerrar inventario": every item accepted, or the [lost] ones declared lost explicitly. */
    suspend fun finishDeliveryInventory(lost: Set<String>) = c.act(c::sayRecovery) {
        val reply = c.office.post<DeliveryClose, DeliveryBatchReply>("/delivery-batches/${batch().id}/complete", DeliveryClose(lost.sorted()))
        show(reply)
        c.sayRecovery(if (reply.state == "complete") "Inventario cerrado." else "Inventario cerrado con pérdidas declaradas.")
    }

    suspend fun createNextDeliveryBatch() = c.act(c::sayRecovery) {
        val reply = c.office.post<Unit, DeliveryBatchReply>("/delivery-batches/${batch().id}/next", Unit)
        show(reply)
        c.sayRecovery("Lote siguiente preparado con ${reply.items.size} elementos.")
    }

    suspend fun cancelDeliveryBatch() = c.act(c::sayRecovery) {
        show(c.office.post<Unit, DeliveryBatchReply>("/delivery-batches/${batch().id}/cancel", Unit))
        c.sayRecovery("Lote cancelado; las entregas ya aceptadas se conservan.")
    }

    internal fun load(batchId: String) = show(c.office.get<DeliveryBatchReply>("/delivery-batches/${requireId(batchId)}"))

    /** Wraps [material], the item's part, to the target's certified receiving key and hands the signed package to the office. */
    internal fun send(item: DeliveryItemInfo, verified: VerifiedVersion, material: ByteArray): DeliveryBatchReply {
        c.refreshCrl()
        val issued = c.office.caGet<CertificatesReply>("/devices/${item.targetDeviceId}")
        val receiving = c.trust.requireValid(Encoding.base64(issued.receiving), item.targetDeviceId, c.config.personId)
            .certificate.publicKey.encoded.let(::x25519Raw)
        val signing = c.trust.requireValid(Encoding.base64(issued.signing), item.targetDeviceId, c.config.personId).certificate.publicKey.encoded
        if (Encoding.hex(receiving) != item.targetReceivingPublicKey || Encoding.hex(sha3(signing)) != item.targetSigningKeyHash) {
            throw ClientProblem("Las claves del equipo destino no son las certificadas.")
        }
        val wrapped = c.trace.measure(
            TraceFlow.ALTA, "Envolver la parte para el equipo destino", "X25519 · HKDF-SHA256 · AES-256-GCM", "RFC 7748 · RFC 5869 · NIST SP 800-38D",
            { key: WrappedKey ->
                listOf(
                    TraceField.Text("Parte", "${item.role} · índice ${item.shareIndex}"),
                    TraceField.Digest("Envuelta para ${item.targetDeviceId.take(8)}", "SHA3-256", Encoding.hex(DocumentCrypto.wrappedHash(key), 32)),
                )
            },
        ) {
            DocumentCrypto.wrap(material, receiving, item.targetDeviceId, deliveryContext(item.id, item.documentId, item.version, item.role, item.shareIndex, item.targetDeviceId))
        }
        val bytes = OfficeProtocol.json.encodeToString(
            DeliveryPackage.serializer(),
            DeliveryPackage(item.id, item.documentId, item.version, item.role, item.shareIndex, me, item.targetDeviceId, verified.sha3, wrapped),
        ).toByteArray()
        val signature = c.signTraced(TraceFlow.ALTA, "Firmar la entrega", OfficeProtocol.statement("delivery", Encoding.hex(sha3(bytes))))
        return c.office.post("/delivery-items/${item.id}/transfer", DeliveryTransfer(Encoding.base64(bytes), Encoding.base64(signature)))
    }

    /** Fetches the item's package, checks it, stores the record durably and only then acknowledges it. */
    internal fun receive(item: DeliveryItemInfo): DeliveryBatchReply {
        if (item.targetDeviceId != me) throw ClientProblem("Este equipo no es el destino de ese elemento.")
        val transfer = c.office.get<DeliveryTransfer>("/delivery-items/${item.id}/package")
        open(item.id, transfer, null, setOfNotNull(item.sourceDeviceId, me)).material.fill(0)
        val record = OfficeProtocol.json.encodeToString(DeliveryTransfer.serializer(), transfer).toByteArray()
        try {
            c.deliveryStore.put(item.id, record)
        } catch (other: IllegalStateException) {
            throw ClientProblem("Este equipo ya guardó otra entrega para ese elemento.")
        }
        val digest = Encoding.hex(sha3(record))
        val signature = c.keys.sign(OfficeProtocol.statement("delivery-accepted", item.id, digest))
        return c.office.post("/delivery-items/${item.id}/accept", DeliveryAcknowledgement(digest, Encoding.base64(signature)))
    }

    /**
     * Checks a package for item [itemId] and returns its part, unwrapped with this device's key and
     * matched against the envelope; [senders] (null: not asked again) are the devices it may come from.
     */
    private fun open(itemId: String, transfer: DeliveryTransfer, known: VerifiedVersion?, senders: Set<String>?): Holding {
        val bytes = Encoding.base64(transfer.pkg)
        val pkg = try {
            OfficeProtocol.json.decodeFromString(DeliveryPackage.serializer(), bytes.decodeToString())
        } catch (unreadable: SerializationException) {
            throw ClientProblem("La entrega no es legible.")
        }
        if (senders != null) {
            if (pkg.senderDeviceId !in senders) throw ClientProblem("La entrega no viene del equipo de origen.")
            c.refreshCrl()
            val signing = Encoding.base64(c.office.caGet<CertificatesReply>("/devices/${pkg.senderDeviceId}").signing)
            val sender = c.trust.requireValid(signing, pkg.senderDeviceId, c.config.personId)
            val valid = OfficeProtocol.verify(sender.certificate.publicKey, OfficeProtocol.statement("delivery", Encoding.hex(sha3(bytes))), Encoding.base64(transfer.signature))
            c.trace.record(
                TraceFlow.ALTA, "Verificar la entrega recibida", IdentityTrace.scheme(c.config.signatureScheme), "RFC 8032 · RFC 8017",
                if (valid) TraceStatus.DONE else TraceStatus.FAILED,
                listOf(TraceField.Digest("Paquete", "SHA3-256", sha3(bytes)), TraceField.Check("Firma del equipo emisor", valid, pkg.senderDeviceId.take(8))),
            )
            if (!valid) throw ClientProblem("La firma de la entrega no es válida.")
        }
        if (pkg.itemId != itemId || pkg.targetDeviceId != me || pkg.wrapped.deviceId != me) throw ClientProblem("La entrega no está dirigida a este equipo.")
        val verified = known ?: c.documentDesk.verifiedVersion(pkg.documentId, pkg.version)
        val envelope = verified.envelope
        val entry = envelope.recipients.firstOrNull { it.personId == c.config.personId && it.role == pkg.role && it.shareIndex == pkg.shareIndex }
        if (entry == null || envelope.documentId != pkg.documentId || envelope.version != pkg.version || verified.sha3 != pkg.envelopeSha3) {
            throw ClientProblem("La entrega no corresponde al sobre firmado.")
        }
        val material = try {
            DocumentCrypto.unwrap(c.keys, pkg.wrapped, deliveryContext(itemId, pkg.documentId, pkg.version, pkg.role, pkg.shareIndex, me))
        } catch (wrongKeys: GeneralSecurityException) {
            throw ClientProblem("La entrega no está cifrada para las claves de este equipo.")
        }
        if (DocumentCrypto.commitment(pkg.documentId, pkg.version, pkg.role, pkg.shareIndex, material) != entry.commitment) {
            material.fill(0)
            throw ClientProblem("La parte entregada no coincide con el sobre firmado.")
        }
        return Holding(entry.personId, me, entry.role, entry.shareIndex, material)
    }

    internal fun show(reply: DeliveryBatchReply) {
        val batch = DeliveryBatchInfo(reply.id, reply.state, reply.sourceDeviceId, reply.targetDeviceId, reply.items.size, reply.expiresAt, reply.hasMore)
        c.recoveryState.update { view -> flags(view.copy(batch = batch, items = reply.items, selectedItem = reply.items.firstOrNull { it.id == view.selectedItem?.id })) }
        // Closing or continuing a recovery inventory changes its authorization, which this device follows.
        if (reply.recoveryId != null && reply.targetDeviceId == me) c.deviceRecovery.reload(reply.recoveryId) else c.deviceRecovery.settle()
    }

    private fun flags(view: RecoveryView): RecoveryView {
        val open = view.batch?.state == "pending"
        val item = view.selectedItem
        return view.copy(
            canComplete = open,
            canDeliver = open && item?.state == "pending" && item.sourceDeviceId == me,
            canAccept = open && item?.state == "delivered" && item.targetDeviceId == me,
        )
    }

    private fun batch() = c.recoveryState.value.batch ?: throw ClientProblem("Cargue primero un lote.")

    private fun item(itemId: String) = c.recoveryState.value.items.firstOrNull { it.id == itemId.trim() }
        ?: throw ClientProblem("Elemento desconocido: cargue su lote.")
}
