/*
 * Part of the stand-in office server: documents and their versions. It stores each version's
 * signed envelope, sealed content and wrapped keys as the author sent them, after checking what
 * the clients rely on: the author takes part in the case, the envelope is signed by the author's
 * device, describes this case's mode and threshold, hands one key or share to one active device of
 * every participant, and matches the content and the wrapped keys. Each device gets back only the
 * wrapped key addressed to it.
 */
package org.veltetia.stub

import org.veltetia.core.ContentReply
import org.veltetia.core.DocumentReply
import org.veltetia.core.Encoding
import org.veltetia.core.Envelope
import org.veltetia.core.OfficeProtocol
import org.veltetia.core.UploadRequest
import org.veltetia.core.VersionReply
import org.veltetia.core.WrappedKey
import org.veltetia.core.sha3

class Version(val envelope: Envelope, val envelopeBytes: ByteArray, val signature: ByteArray, val content: ByteArray, val keys: Map<String, WrappedKey>)

class StoredDocument(val id: String, val caseId: String, val ownerPersonId: String) {
    val versions = ArrayList<Version>()
    val current: Long get() = versions.size.toLong()
}

class DocumentService(private val office: Office) {
    val stored = LinkedHashMap<String, StoredDocument>()

    fun document(id: String): StoredDocument = stored[id] ?: throw Refusal(404, "Documento desconocido.")

    fun version(document: StoredDocument, number: Long): Version =
        document.versions.getOrNull((number - 1).toInt()) ?: throw Refusal(404, "Versión desconocida.")

    /** The case of [document], if the session's person takes part in it. */
    fun participating(session: Session, caseId: String): Case {
        val case = office.cases.case(caseId)
        if (session.personId !in case.participants && session.personId != case.managerPersonId) throw Refusal(403, "No participa en este expediente.")
        return case
    }

    private fun reply(document: StoredDocument) = DocumentReply(document.id, document.caseId, document.current, document.ownerPersonId)

    private fun upload(session: Session, case: Case, form: UploadRequest): DocumentReply {
        if (case.archived) throw Refusal(409, "El expediente está archivado.")
        if (session.scope != "normal" || session.personId !in case.participants) throw Refusal(403, "Solo el cliente y los abogados del caso publican.")
        val bytes = Encoding.base64(form.envelope)
        val envelope = try { OfficeProtocol.json.decodeFromString(Envelope.serializer(), bytes.decodeToString()) } catch (e: Exception) { throw Refusal(400, "Sobre ilegible.") }
        val existing = stored[form.documentId]
        existing?.versions?.getOrNull((form.version - 1).toInt())?.let { stored ->
            // A retry of a version already stored is answered as it was, once.
            if (stored.envelopeBytes.contentEquals(bytes)) return reply(existing)
        }
        val author = office.registry.device(session.deviceId)
        requireSigned(author.signingSpki, bytes, form.signature, 400)
        if (envelope.caseId != case.id || envelope.documentId != form.documentId || envelope.version != form.version) throw Refusal(400, "El sobre no corresponde a esta publicación.")
        if (envelope.authorDeviceId != author.id || envelope.authorPersonId != author.personId || envelope.signingKeyHash != author.signingKeyHash) {
            throw Refusal(400, "El sobre no nombra al equipo que lo firma.")
        }
        if (existing == null) {
            if (form.version != 1L) throw Refusal(409, "Un documento nuevo empieza en la versión 1.")
        } else {
            if (existing.caseId != case.id) throw Refusal(409, "El documento es de otro expediente.")
            if (form.version != existing.current + 1) throw Refusal(409, "La versión siguiente es la ${existing.current + 1}.")
            if (form.rotationRequestId != null) office.openings.acceptRotation(form.rotationRequestId, session, existing.id, existing.current)
            else if (existing.ownerPersonId != session.personId) throw Refusal(403, "Solo el propietario publica nuevas versiones.")
        }
        checkDistribution(case, envelope)
        val content = Encoding.base64(form.content)
        if (Encoding.hex(sha3(content)) != envelope.contentSha3 || content.size != envelope.contentBytes) throw Refusal(400, "El contenido no coincide con el sobre.")
        val keys = form.keys.associateBy { it.deviceId }
        envelope.recipients.forEach { recipient ->
            val wrapped = keys[recipient.deviceId] ?: throw Refusal(400, "Falta la clave envuelta de un destinatario.")
            val hash = Encoding.hex(sha3(Encoding.base64(wrapped.ephemeral) + Encoding.base64(wrapped.nonce) + Encoding.base64(wrapped.sealed)))
            if (hash != recipient.wrappedSha3) throw Refusal(400, "Una clave envuelta no coincide con el sobre.")
        }
        val document = existing ?: StoredDocument(form.documentId, case.id, session.personId).also { stored[it.id] = it }
        document.versions += Version(envelope, bytes, Encoding.base64(form.signature), content, keys.filterKeys { id -> envelope.recipients.any { it.deviceId == id } })
        if (document.current > 1) office.openings.versionReplaced(document.id, document.current - 1)
        return reply(document)
    }

    /** One active device per participant, with the role and index the case's mode gives it. */
    private fun checkDistribution(case: Case, envelope: Envelope) {
        val direct = case.sharingMode == "direct"
        if (envelope.sharingMode != case.sharingMode || envelope.threshold != (if (direct) 1 else case.threshold)) {
            throw Refusal(409, "El modo o el umbral del sobre no son los del expediente.")
        }
        if (envelope.recipients.map { it.personId } .sorted() != case.participants.sorted()) throw Refusal(409, "Cada persona del expediente recibe exactamente una parte.")
        envelope.recipients.forEach { recipient ->
            val device = office.registry.devices[recipient.deviceId]
            if (device == null || device.personId != recipient.personId || device.state != "active") throw Refusal(409, "Un destinatario no es un equipo activo de su persona.")
            val role = if (recipient.personId == case.clientPersonId) "client" else "lawyer"
            val index = if (direct || role == "client") 0 else case.lawyerPersonIds.indexOf(recipient.personId) + 1
            if (recipient.role != role || recipient.shareIndex != index) throw Refusal(409, "El papel o el índice de una parte no es el del expediente.")
        }
    }

    fun routes() = with(office) {
        route("GET", "/api/cases/{id}/documents") { call ->
            val case = participating(call.session(), call.params[0])
            ok(stored.values.filter { it.caseId == case.id }.map(::reply))
        }
        route("POST", "/api/cases/{id}/documents") { call ->
            val session = call.session()
            ok(upload(session, office.cases.case(call.params[0]), call.read()), 201)
        }
        route("GET", "/api/documents/{id}/versions/{version}") { call ->
            val document = document(call.params[0])
            participating(call.session(), document.caseId)
            val version = version(document, call.params[1].toLongOrNull() ?: 0)
            ok(VersionReply(document.id, version.envelope.version, Encoding.base64(version.envelopeBytes), Encoding.base64(version.signature)))
        }
        route("GET", "/api/documents/{id}/versions/{version}/content") { call ->
            val document = document(call.params[0])
            participating(call.session(), document.caseId)
            ok(ContentReply(Encoding.base64(version(document, call.params[1].toLongOrNull() ?: 0).content)))
        }
        route("GET", "/api/documents/{id}/versions/{version}/key") { call ->
            val session = call.session()
            val document = document(call.params[0])
            participating(session, document.caseId)
            ok(version(document, call.params[1].toLongOrNull() ?: 0).keys[session.deviceId] ?: throw Refusal(404, "Este equipo no es destinatario de esta versión."))
        }
    }
}
