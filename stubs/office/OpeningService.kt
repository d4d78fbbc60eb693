/*
 * Part of the stand-in office server: joint openings and rotation. A person who holds a part of the
 * current version of a joint document asks to open it (intent "open") or to rotate it ("rotate");
 * every other holder of that version decides once: contributes its part, wrapped to the requesting
 * device, or declines. The request completes once the client's part and t lawyer shares are at
 * hand (the requester's own part counts), expires at its deadline, and closes when its device
 * cancels it or a newer version replaces its version. Only the requesting device fetches the
 * contributions, once complete; only it publishes the version after a completed rotation.
 */
package org.veltetia.stub

import org.veltetia.core.AccessForm
import org.veltetia.core.AccessItem
import org.veltetia.core.Contribution
import org.veltetia.core.AccessDecision
import org.veltetia.core.Envelope

class Opening(
    val id: String,
    val documentId: String,
    val version: Long,
    val intent: String,
    val requesterPersonId: String,
    val requesterDeviceId: String,
    var expiresAt: Long,
    val decisions: LinkedHashMap<String, String>,
) {
    var state = "pending"
    val contributions = ArrayList<Contribution>()
}

class OpeningService(private val office: Office) {
    val requests = LinkedHashMap<String, Opening>()

    /** A request the session's person made or decides on, its expiry applied. */
    private fun opening(id: String, session: Session): Opening {
        val opening = requests[id]
        if (opening == null || (opening.requesterPersonId != session.personId && session.personId !in opening.decisions)) throw Refusal(404, "Solicitud desconocida.")
        return expire(opening)
    }

    private fun expire(opening: Opening) = opening.also { if (it.state == "pending" && now() >= it.expiresAt) it.state = "expired" }

    private fun envelope(opening: Opening): Envelope = office.documents.version(office.documents.document(opening.documentId), opening.version).envelope

    private fun reply(o: Opening) = AccessItem(
        o.id, o.documentId, o.version, o.state, o.intent, o.requesterPersonId, o.requesterDeviceId, o.expiresAt,
        o.decisions.map { (personId, decision) -> AccessDecision(personId, decision) },
    )

    /** A decision is taken once, by a holder other than the requester, while the request is pending. */
    private fun deciding(id: String, session: Session): Opening {
        val opening = opening(id, session)
        when (opening.state) {
            "expired" -> throw Refusal(409, "La solicitud ha vencido.")
            "canceled" -> throw Refusal(409, "La solicitud está cancelada.")
            "completed" -> throw Refusal(409, "La solicitud ya está completa.")
        }
        when (opening.decisions[session.personId]) {
            null -> throw Refusal(403, "No decide sobre su propia solicitud.")
            "pending" -> return opening
            else -> throw Refusal(409, "Ya decidió sobre esta solicitud.")
        }
    }

    /** Complete once the client's part and t lawyer shares are at hand, the requester's own included. */
    private fun complete(opening: Opening) {
        val envelope = envelope(opening)
        val present = envelope.recipients.filter { it.personId == opening.requesterPersonId || opening.decisions[it.personId] == "contributed" }
        if (present.any { it.role == "client" } && present.count { it.role == "lawyer" } >= envelope.threshold) opening.state = "completed"
    }

    private fun close(opening: Opening) {
        opening.state = "canceled"
        opening.contributions.clear()
    }

    /** Lets the holder of an authorized rotation request publish the version after [version]. */
    fun acceptRotation(requestId: String, session: Session, documentId: String, version: Long) {
        val opening = requests[requestId]?.let(::expire)
        if (opening == null || opening.intent != "rotate" || opening.documentId != documentId || opening.version != version) {
            throw Refusal(409, "La solicitud no autoriza rotar esta versión.")
        }
        if (opening.requesterDeviceId != session.deviceId) throw Refusal(403, "Solo el equipo que pidió la revisión publica la rotación.")
        if (opening.state != "completed") throw Refusal(409, "La revisión no está autorizada.")
    }

    /** Closes the opening requests of a version that a newer one replaced. */
    fun versionReplaced(documentId: String, version: Long) {
        requests.values.filter { it.documentId == documentId && it.version == version && expire(it).state in setOf("pending", "completed") }.forEach(::close)
    }

    fun routes() = with(office) {
        route("POST", "/api/openings") { call ->
            val session = call.session()
            val form = call.read<AccessForm>()
            if (form.intent != "open" && form.intent != "rotate") throw Refusal(400, "Propósito desconocido.")
            val document = documents.document(form.documentId)
            documents.participating(session, document.caseId)
            val envelope = documents.version(document, form.version).envelope
            if (form.version != document.current) throw Refusal(409, "Solo se solicita la versión vigente.")
            if (envelope.sharingMode != "joint") throw Refusal(409, "Esta versión se abre directamente, sin solicitud.")
            if (envelope.recipients.none { it.personId == session.personId }) throw Refusal(403, "Solo quien tiene una parte de esta versión puede solicitarla.")
            val decisions = envelope.recipients.map { it.personId }.filter { it != session.personId }.distinct().associateWithTo(LinkedHashMap()) { "pending" }
            val opening = Opening(freshId(), document.id, form.version, form.intent, session.personId, session.deviceId, now() + LIFETIME, decisions)
            requests[opening.id] = opening
            ok(reply(opening), 201)
        }
        route("GET", "/api/openings") { call ->
            val personId = call.session().personId
            ok(requests.values.filter { it.requesterPersonId == personId || personId in it.decisions }.map { reply(expire(it)) })
        }
        route("GET", "/api/openings/{id}") { call -> ok(reply(opening(call.params[0], call.session()))) }
        route("POST", "/api/openings/{id}/contributions") { call ->
            val session = call.session()
            val opening = deciding(call.params[0], session)
            val part = call.read<Contribution>()
            if (part.wrapped.deviceId != opening.requesterDeviceId) throw Refusal(409, "La parte va dirigida a otro equipo que el solicitante.")
            val own = envelope(opening).recipients.firstOrNull { it.personId == session.personId }
            if (own == null || part.personId != own.personId || part.role != own.role || part.shareIndex != own.shareIndex) {
                throw Refusal(409, "La parte no es la de su persona en esta versión.")
            }
            opening.contributions += part
            opening.decisions[session.personId] = "contributed"
            complete(opening)
            ok(reply(opening))
        }
        route("POST", "/api/openings/{id}/decline") { call ->
            val session = call.session()
            val opening = deciding(call.params[0], session)
            opening.decisions[session.personId] = "declined"
            ok(reply(opening))
        }
        route("POST", "/api/openings/{id}/cancel") { call ->
            val session = call.session()
            val opening = opening(call.params[0], session)
            if (opening.requesterDeviceId != session.deviceId) throw Refusal(403, "Solo el equipo solicitante cancela su solicitud.")
            if (opening.state != "pending" && opening.state != "completed") throw Refusal(409, "La solicitud ya está cerrada.")
            close(opening)
            ok(reply(opening))
        }
        route("GET", "/api/openings/{id}/contributions") { call ->
            val session = call.session()
            val opening = opening(call.params[0], session)
            if (opening.requesterDeviceId != session.deviceId) throw Refusal(403, "Solo el equipo solicitante recibe las partes.")
            if (opening.state != "completed") throw Refusal(409, "La solicitud no está completa.")
            ok(opening.contributions.toList())
        }
    }

    private companion object {
        const val LIFETIME = 24 * 3600L
    }
}
