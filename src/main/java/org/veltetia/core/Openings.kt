/*
 * Joint openings and rotation. In a joint case no single device holds a version's key: opening
 * needs the client's part and t lawyer shares. A holder asks (to read, or to rotate); every other
 * holder decides once in its inbox: it contributes (unwraps its own part on its device and wraps
 * it again to the requesting device's certified receiving key, bound to the request) or declines.
 * Once enough is there the requester checks every part against the signed envelope, rebuilds the
 * key and opens the version here; a rotation then publishes the content under a new key as the
 * next version, for devices chosen anew, and the office closes the requests of the old one.
 */
package org.veltetia.core

import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable

@Serializable
data class AccessForm(val documentId: String, val version: Long, val intent: String)

/** A holder's own part, wrapped to the requesting device. */
@Serializable
data class Contribution(val personId: String, val role: String, val shareIndex: Int, val wrapped: WrappedKey)

internal class Openings(private val c: SessionController) {
    /** The authorized rotation whose version is open here, so its publication can name it. */
    @Volatile private var rotating: AccessItem? = null

    init {
        c.onLock { rotating = null }
    }

    suspend fun requestAccess(documentId: String, version: Long) = c.act(c::sayDocuments) { ask(documentId, version, "open") }

    suspend fun requestRotation(documentId: String, version: Long) = c.act(c::sayDocuments) { ask(documentId, version, "rotate") }

    private fun ask(documentId: String, version: Long, intent: String) {
        val created = c.office.post<AccessForm, AccessItem>("/openings", AccessForm(documentId, version, intent))
        merge(created, select = true)
        c.sayDocuments((if (intent == "open") "Apertura" else "Revisión") + " solicitada: falta la autorización de las demás partes.")
    }

    suspend fun listAccessRequests() = c.act(c::sayDocuments) { pollAccessRequests() }

    /** The inbox: requests this person decides on, and their own. */
    suspend fun pollAccessRequests() {
        val items = c.office.list<AccessItem>("/openings")
        follow { items }
        c.sayDocuments("Solicitudes autorizadas actualizadas.")
    }

    /** Reads again the request followed in detail and this device's own open one. */
    suspend fun refreshAccess() = c.act(c::sayDocuments) {
        val view = c.documentState.value
        listOfNotNull(view.selectedRequest?.id, view.pendingRequestId).distinct().forEach { merge(fetch(it)) }
    }

    suspend fun inspectRequest(requestId: String) = c.act(c::sayDocuments) { merge(fetch(requestId), select = true) }

    /** Authorizes: this device's own part, unwrapped here, goes wrapped to the requesting device only. */
    suspend fun contribute(requesterDeviceId: String, requestId: String) = c.act(c::sayDocuments) {
        val request = fetch(requestId)
        if (request.requesterDeviceId != requesterDeviceId) throw ClientProblem("La solicitud no es de ese equipo.")
        val verified = c.documentDesk.verifiedVersion(request.documentId, request.version)
        if (verified.envelope.recipients.none { it.personId == request.requesterPersonId }) throw ClientProblem("El solicitante no es destinatario de esta versión.")
        val receiving = c.trust.requireValid(
            Encoding.base64(c.office.caGet<CertificatesReply>("/devices/$requesterDeviceId").receiving), requesterDeviceId, request.requesterPersonId,
        ).certificate.publicKey.encoded.let(::x25519Raw)
        val own = c.documentDesk.ownHolding(verified)
        try {
            val wrapped = c.trace.measure(
                TraceFlow.ABRIR, "Autorizar: envolver la parte propia para el solicitante", "X25519 · HKDF-SHA256 · AES-256-GCM",
                "RFC 7748 · RFC 5869 · NIST SP 800-38D",
                { key: WrappedKey ->
                    listOf(
                        TraceField.Text("Parte", "${own.role} · índice ${own.shareIndex}"),
                        TraceField.Text("Equipo solicitante", requesterDeviceId.take(8)),
                        TraceField.Digest("Parte envuelta", "SHA3-256", Encoding.hex(DocumentCrypto.wrappedHash(key), 32)),
                    )
                },
            ) { DocumentCrypto.wrap(own.material, receiving, requesterDeviceId, context(request, own.role, own.shareIndex)) }
            val reply = c.office.post<Contribution, AccessItem>("/openings/$requestId/contributions", Contribution(own.personId, own.role, own.shareIndex, wrapped))
            merge(reply, select = true)
        } finally {
            own.material.fill(0)
        }
        c.sayDocuments("Apertura autorizada para el equipo ${requesterDeviceId.take(8)}.")
    }

    suspend fun declineRequest(requestId: String) = c.act(c::sayDocuments) {
        merge(c.office.post<Unit, AccessItem>("/openings/$requestId/decline", Unit), select = true)
        c.sayDocuments("Solicitud rechazada.")
    }

    suspend fun cancelAccess() = c.act(c::sayDocuments) {
        val id = c.documentState.value.pendingRequestId ?: throw ClientProblem("No tiene ninguna apertura en curso.")
        merge(c.office.post<Unit, AccessItem>("/openings/$id/cancel", Unit))
        c.sayDocuments("Apertura cancelada.")
    }

    /** "Abrir aquí": rebuilds the key of the selected, completed request from checked parts and opens it. */
    suspend fun openReconstructed() = c.act(c::sayDocuments) {
        val request = fetch(c.documentState.value.selectedRequest?.id ?: throw ClientProblem("Elija una solicitud."))
        merge(request)
        if (request.requesterDeviceId != c.config.deviceId || request.state != "completed") throw ClientProblem("La solicitud no está autorizada para este equipo.")
        val verified = c.documentDesk.verifiedVersion(request.documentId, request.version)
        val envelope = verified.envelope
        val parts = mutableListOf(c.documentDesk.ownHolding(verified))
        try {
            c.office.list<Contribution>("/openings/${request.id}/contributions").forEach { parts += checked(request, envelope, it) }
            val client = parts.firstOrNull { it.role == "client" }
            val shares = parts.filter { it.role == "lawyer" }.associate { it.shareIndex to it.material }
            if (client == null || shares.size < envelope.threshold) {
                throw ClientProblem("Faltan partes: abrir exige al cliente y a ${envelope.threshold} abogados.")
            }
            val key = c.trace.measure(
                TraceFlow.ABRIR, "Reconstruir la clave del documento", "Shamir t-de-n GF(256) · XOR", "Shamir 1979",
                { _: ByteArray ->
                    listOf(
                        TraceField.Text("Partes", "cliente + ${shares.size} de ${envelope.recipients.count { it.role == "lawyer" }} abogados"),
                        TraceField.Hidden("Clave del documento", 32),
                    )
                },
            ) { DocumentCrypto.combine(shares).let { lawyers -> DocumentCrypto.xor(client.material, lawyers).also { lawyers.fill(0) } } }
            try {
                c.documentDesk.show(c.documentDesk.decrypt(verified, key), verified, request.intent)
            } finally {
                key.fill(0)
            }
        } finally {
            parts.forEach { it.material.fill(0) }
        }
        rotating = request.takeIf { it.intent == "rotate" }
    }

    /** A contributed part, unwrapped here and checked against the envelope's commitment for it. */
    private fun checked(request: AccessItem, envelope: Envelope, part: Contribution): Holding {
        val entry = envelope.recipients.firstOrNull { it.personId == part.personId && it.role == part.role && it.shareIndex == part.shareIndex }
            ?: throw ClientProblem("Una parte recibida no figura en el sobre.")
        return c.trace.measure(
            TraceFlow.ABRIR, "Comprobar una parte recibida", "X25519 · HKDF-SHA256 · AES-256-GCM · SHA3-256", "RFC 7748 · RFC 5869 · FIPS 202",
            { held: Holding -> listOf(TraceField.Check("Coincide con el sobre", true, "${held.role} · índice ${held.shareIndex} · ${held.personId.take(8)}")) },
        ) {
            val material = DocumentCrypto.unwrap(c.keys, part.wrapped, context(request, part.role, part.shareIndex))
            if (DocumentCrypto.commitment(envelope.documentId, envelope.version, part.role, part.shareIndex, material) != entry.commitment) {
                material.fill(0)
                throw ClientProblem("Una parte recibida no coincide con el sobre.")
            }
            Holding(part.personId, c.config.deviceId, part.role, part.shareIndex, material)
        }
    }

    /** Publishes the rotated content as the next version for [recipients]; a direct case needs its confirmation. */
    suspend fun publishOpenedRotation(recipients: Map<String, String>, confirmedSharingMode: String?) = c.act(c::sayDocuments) {
        val request = rotating ?: throw ClientProblem("Abra primero una revisión autorizada.")
        val verified = c.documentDesk.openedEnvelope()
        val file = c.documentDesk.openedFile()
        if (!c.documentState.value.canRotateOpened || file == null || verified == null ||
            verified.envelope.documentId != request.documentId || verified.envelope.version != request.version
        ) throw ClientProblem("Lo abierto aquí no es la revisión autorizada.")
        val case = c.documentState.value.selectedCase?.takeIf { it.id == verified.envelope.caseId } ?: throw ClientProblem("Seleccione el expediente de este documento.")
        if (case.sharingMode == "direct" && confirmedSharingMode != "direct") throw ClientProblem("Confirme el modo directo antes de publicar.")
        val upload = c.documentDesk.prepare(case, request.documentId, request.version + 1, file, recipients, rotation = request.id)
        val reply = c.office.post<UploadRequest, DocumentReply>("/cases/${case.id}/documents", upload)
        rotating = null
        c.documentDesk.clearOpenedFile()
        c.documentDesk.loadList(case.id)
        pollAccessRequests()
        c.sayDocuments("Publicada la versión rotada ${reply.currentVersion}; las solicitudes de la anterior quedan cerradas.")
    }

    private fun fetch(id: String) = c.office.get<AccessItem>("/openings/$id")

    /** What a contribution is bound to: the request, its intent and the part's place for the requesting device. */
    private fun context(request: AccessItem, role: String, shareIndex: Int) =
        "SDOC-OPEN/1|${request.id}|${request.intent}|" + DocumentCrypto.context(request.documentId, request.version, role, shareIndex, request.requesterDeviceId)

    /** Puts [fresh] in the inbox in place of its old copy, and selects it if [select]. */
    private fun merge(fresh: AccessItem, select: Boolean = false) = follow(fresh.id.takeIf { select }) { old ->
        if (old.any { it.id == fresh.id }) old.map { if (it.id == fresh.id) fresh else it } else old + fresh
    }

    /** Updates the inbox; the selection and this device's open request follow it, and so do the capabilities. */
    private fun follow(select: String? = null, requests: (List<AccessItem>) -> List<AccessItem>) = c.documentState.update { view ->
        val inbox = requests(view.requests)
        val request = inbox.firstOrNull { it.id == (select ?: view.selectedRequest?.id) }
        val undecided = request?.state == "pending" && request.decisions.any { it.personId == c.config.personId && it.decision == "pending" }
        view.copy(
            requests = inbox, selectedRequest = request,
            pendingRequestId = inbox.lastOrNull { it.requesterDeviceId == c.config.deviceId && it.state == "pending" }?.id,
            canContribute = undecided, canDecline = undecided,
            canOpen = request?.state == "completed" && request.requesterDeviceId == c.config.deviceId,
        )
    }
}
