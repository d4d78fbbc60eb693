/*
 * Part of the stand-in office server: people, their devices, enrollment requests and sessions.
 * A request is checked against the key it proves it holds; the bootstrap administrator's first
 * device is approved by the office itself, every other request waits for an administrator, whose
 * signed decision must name the keys of the request. An approved device answers a challenge and
 * then receives its two certificates. Sessions open with a signed nonce and last the lease given
 * at start; a revoked device can no longer open one.
 */
package org.veltetia.stub

import java.security.SecureRandom
import java.security.cert.X509Certificate
import org.veltetia.core.CertificatesReply
import org.veltetia.core.ChallengeAnswer
import org.veltetia.core.DeviceReply
import org.veltetia.core.Encoding
import org.veltetia.core.EnrollmentDecision
import org.veltetia.core.EnrollmentEntry
import org.veltetia.core.EnrollmentReply
import org.veltetia.core.EnrollmentRequest
import org.veltetia.core.OfficeProtocol
import org.veltetia.core.ProfileConfig
import org.veltetia.core.RevokeRequest
import org.veltetia.core.SessionChallenge
import org.veltetia.core.SessionChallengeRequest
import org.veltetia.core.SessionGrant
import org.veltetia.core.SessionOpen
import org.veltetia.core.sha256
import org.veltetia.core.sha3
import org.veltetia.core.x25519Raw

class Person(
    val id: String,
    val displayName: String,
    val kind: String,
    val admin: Boolean,
    val signatureScheme: Int,
    var registrationUsed: Boolean = false,
)

class Device(
    val id: String,
    val personId: String,
    val label: String,
    val deviceClass: String,
    val signingSpki: ByteArray,
    val receivingSpki: ByteArray,
    val purpose: String,
    val replaces: String?,
    val signing: X509Certificate,
    val receiving: X509Certificate,
    var state: String,
    var backupVerified: Boolean = false,
) {
    val receivingRaw: ByteArray get() = x25519Raw(receivingSpki)
    val signingKeyHash: String get() = Encoding.hex(sha3(signingSpki))
}

class Request(
    val id: String,
    val form: EnrollmentRequest,
    val signingSpki: ByteArray,
    val receivingSpki: ByteArray,
    var state: String,
    val expiresAt: Long,
    var challenge: String? = null,
) {
    val signingKeyHash: String get() = Encoding.hex(sha3(signingSpki))
    val receivingHex: String get() = Encoding.hex(x25519Raw(receivingSpki))
}

class Session(val token: String, val deviceId: String, val personId: String, val scope: String, val expiresAt: Long)

private class LoginChallenge(val id: String, val deviceId: String, val nonce: String, val expiresAt: Long)

fun now(): Long = System.currentTimeMillis() / 1000

private val random = SecureRandom()

fun freshId(): String = Encoding.hex(ByteArray(16).also(random::nextBytes))

/** Checks a device's signature over a statement, or refuses with [status]. */
fun requireSigned(spki: ByteArray, statement: ByteArray, signature: String, status: Int = 403) {
    val bytes = runCatching { Encoding.base64(signature) }.getOrNull()
    if (bytes == null || !OfficeProtocol.verify(OfficeProtocol.signingKey(spki), statement, bytes)) {
        throw Refusal(status, "La firma no es válida.")
    }
}

class Registry(private val office: Office) {
    val people = LinkedHashMap<String, Person>()
    val devices = LinkedHashMap<String, Device>()
    private val requests = LinkedHashMap<String, Request>()
    private val sessions = HashMap<String, Session>()
    private val challenges = HashMap<String, LoginChallenge>()
    private var bootstrapDevice: String? = null

    fun person(id: String): Person = people[id] ?: throw Refusal(404, "Persona desconocida.")

    fun device(id: String): Device = devices[id] ?: throw Refusal(404, "Equipo desconocido.")

    fun session(token: String?): Session {
        val session = token?.let { sessions[it] } ?: throw Refusal(401, "Sesión inexistente o vencida.")
        if (session.expiresAt <= now() || devices[session.deviceId]?.state == "revoked") {
            sessions.remove(session.token)
            throw Refusal(401, "Sesión inexistente o vencida.")
        }
        return session
    }

    /** Registers the first administrator and returns the configuration of its first device. */
    fun bootstrap(): ProfileConfig {
        val admin = Person(freshId(), "Administración del despacho", "lawyer", admin = true, signatureScheme = 1)
        people[admin.id] = admin
        return deviceConfig(admin.id, "initial", null).also { bootstrapDevice = it.deviceId }
    }

    fun deviceConfig(personId: String, purpose: String, predecessor: String?): ProfileConfig {
        val person = person(personId)
        if (purpose !in setOf("initial", "link", "replace", "recover")) throw Refusal(400, "Propósito desconocido.")
        val root = office.authority.root.encoded
        val deviceId = freshId()
        // The label ends in the device id's start, so a person's devices can be told apart.
        val label = (if (person.admin) "Escritorio de administración" else "Escritorio de ${person.displayName}").take(70) + " · " + deviceId.take(6)
        val config = ProfileConfig(
            "${office.base}/api", "${office.base}/ca", Encoding.base64(root), Encoding.hex(sha256(root)),
            person.id, deviceId, "desktop", label,
            person.signatureScheme, purpose, if (purpose == "replace") predecessor else null,
        )
        config.validate()
        return config
    }

    private fun reply(request: Request): EnrollmentReply {
        if (request.state in OPEN && request.expiresAt <= now()) {
            request.state = "expired"
        }
        val state = devices[request.form.deviceId]?.takeIf { request.state == "issued" }?.state ?: request.state
        return EnrollmentReply(request.id, state, request.expiresAt, request.challenge.takeIf { request.state == "challenge_ready" })
    }

    private fun entry(request: Request): EnrollmentEntry {
        val person = person(request.form.personId)
        val shown = reply(request).state
        return EnrollmentEntry(
            request.id, person.id, person.displayName, person.kind, request.form.label, request.form.deviceClass,
            request.form.purpose, shown, request.signingKeyHash, request.receivingHex, request.expiresAt,
        )
    }

    private fun open(request: Request) {
        request.state = "challenge_ready"
        request.challenge = Encoding.base64(ByteArray(32).also(random::nextBytes))
    }

    private fun create(form: EnrollmentRequest): Request {
        val person = person(form.personId)
        val signing = runCatching { Encoding.base64(form.signingPublicKey) }.getOrElse { throw Refusal(400, "Clave de firma ilegible.") }
        val receiving = runCatching { Encoding.base64(form.receivingPublicKey) }.getOrElse { throw Refusal(400, "Clave de recepción ilegible.") }
        val request = Request(freshId(), form, signing, receiving, "pending_approval", now() + 86_400)
        requireSigned(
            signing,
            OfficeProtocol.statement("enroll", form.personId, form.deviceId, form.purpose, request.signingKeyHash, request.receivingHex),
            form.proof, 400,
        )
        if (form.signatureScheme != person.signatureScheme) throw Refusal(409, "El esquema de firma no es el de la persona.")
        if (devices.containsKey(form.deviceId)) throw Refusal(409, "Ese equipo ya está inscrito.")
        val own = devices.values.filter { it.personId == person.id && it.state != "revoked" }
        when (form.purpose) {
            "initial" -> if (own.isNotEmpty()) throw Refusal(409, "La persona ya tiene equipos; use otro propósito.")
            "link" -> if (own.none { it.state == "active" }) throw Refusal(409, "La persona no tiene un equipo activo.")
            "replace" -> if (own.none { it.id == form.replacesDeviceId }) throw Refusal(409, "El equipo anterior no es de esta persona.")
            "recover" -> request.state = "awaiting_recovery"
            else -> throw Refusal(400, "Propósito desconocido.")
        }
        requests.values.filter { it.form.deviceId == form.deviceId && it.state in OPEN }.forEach { it.state = "canceled" }
        requests[request.id] = request
        if (form.purpose == "initial" && person.admin && form.deviceId == bootstrapDevice) open(request)
        return request
    }

    private fun issue(request: Request) {
        val form = request.form
        val authority = office.authority
        val state = if (form.purpose == "initial") "active" else "provisioning"
        devices[form.deviceId] = Device(
            form.deviceId, form.personId, form.label, form.deviceClass, request.signingSpki, request.receivingSpki,
            form.purpose, form.replacesDeviceId,
            authority.issue(request.signingSpki, form.personId, form.deviceId, signing = true),
            authority.issue(request.receivingSpki, form.personId, form.deviceId, signing = false),
            state,
        )
        request.state = "issued"
        request.challenge = null
        person(form.personId).registrationUsed = true
    }

    fun revoke(device: Device) {
        device.state = "revoked"
        office.authority.revoke(device.signing, device.receiving)
        sessions.values.removeAll { it.deviceId == device.id }
    }

    fun routes() = with(office) {
        route("GET", "/ca/devices/{id}") { call ->
            val device = device(call.params[0])
            ok(CertificatesReply(Encoding.base64(device.signing.encoded), Encoding.base64(device.receiving.encoded)))
        }
        route("POST", "/api/enrollments") { call -> ok(reply(create(call.read())), 201) }
        route("GET", "/api/enrollments/{id}") { call -> ok(reply(request(call.params[0]))) }
        route("GET", "/api/devices/{id}/enrollment") { call ->
            ok(reply(requests.values.lastOrNull { it.form.deviceId == call.params[0] } ?: throw Refusal(404, "Sin solicitud.")))
        }
        route("POST", "/api/enrollments/{id}/response") { call ->
            val request = request(call.params[0])
            if (reply(request).state != "challenge_ready") throw Refusal(409, "La solicitud no espera respuesta.")
            val answer = call.read<ChallengeAnswer>()
            try {
                requireSigned(request.signingSpki, OfficeProtocol.statement("challenge", request.id, request.form.deviceId, request.challenge!!), answer.signature)
            } catch (refusal: Refusal) {
                request.state = "blocked"
                throw refusal
            }
            issue(request)
            ok(reply(request))
        }
        route("POST", "/api/enrollments/{id}/cancel") { call ->
            val request = request(call.params[0])
            if (request.state in OPEN) request.state = "canceled"
            ok(reply(request))
        }
        route("POST", "/api/sessions/challenge") { call ->
            val device = device(call.read<SessionChallengeRequest>().deviceId)
            if (device.state == "revoked") throw Refusal(403, "Equipo revocado.")
            val challenge = LoginChallenge(freshId(), device.id, Encoding.base64(ByteArray(32).also(random::nextBytes)), now() + 120)
            challenges[challenge.id] = challenge
            ok(SessionChallenge(challenge.id, challenge.nonce, challenge.expiresAt))
        }
        route("POST", "/api/sessions") { call ->
            val open = call.read<SessionOpen>()
            val challenge = challenges.remove(open.challengeId)?.takeIf { it.deviceId == open.deviceId && it.expiresAt > now() }
                ?: throw Refusal(401, "Reto desconocido o vencido.")
            val device = device(open.deviceId)
            if (device.state == "revoked") throw Refusal(403, "Equipo revocado.")
            requireSigned(device.signingSpki, OfficeProtocol.statement("session", device.id, challenge.id, challenge.nonce), open.signature, 401)
            val session = Session(freshId() + freshId(), device.id, device.personId, if (device.state == "active") "normal" else "provisioning", now() + lease)
            sessions[session.token] = session
            ok(SessionGrant(session.token, session.expiresAt, session.scope, session.personId))
        }
        route("DELETE", "/api/sessions/current") { call -> sessions.remove(call.session().token); empty }
        route("GET", "/api/me") { call -> ok(office.people.reply(person(call.session().personId))) }
        route("GET", "/api/devices") { call ->
            val personId = call.session().personId
            ok(devices.values.filter { it.personId == personId }.map(::deviceReply))
        }
        route("POST", "/api/devices/{id}/revoke") { call ->
            val session = call.admin()
            val device = device(call.params[0])
            val form = call.read<RevokeRequest>()
            if (form.reason != "lost" && form.reason != "compromise") throw Refusal(400, "Motivo desconocido.")
            requireSigned(device(session.deviceId).signingSpki, OfficeProtocol.statement("revoke", device.id, form.reason), form.signature)
            if (device.state == "revoked") throw Refusal(409, "El equipo ya estaba revocado.")
            revoke(device)
            ok(deviceReply(device))
        }
        route("GET", "/api/admin/enrollments") { call ->
            call.admin()
            ok(requests.values.filter { reply(it).state in setOf("pending_approval", "awaiting_recovery") }.map(::entry))
        }
        route("GET", "/api/admin/enrollments/{id}") { call -> call.admin(); ok(entry(request(call.params[0]))) }
        route("POST", "/api/admin/enrollments/{id}/decision") { call ->
            val session = call.admin()
            val request = request(call.params[0])
            val decision = call.read<EnrollmentDecision>()
            requireSigned(
                device(session.deviceId).signingSpki,
                OfficeProtocol.statement("decision", request.id, decision.approve.toString(), decision.signingKeyHash, decision.receivingPublicKey),
                decision.signature,
            )
            if (reply(request).state != "pending_approval") throw Refusal(409, "La solicitud ya no espera una decisión.")
            if (decision.signingKeyHash != request.signingKeyHash || decision.receivingPublicKey != request.receivingHex) {
                throw Refusal(409, "Las claves de la solicitud no son las que se revisaron.")
            }
            if (decision.approve) open(request) else request.state = "rejected"
            ok(entry(request))
        }
    }

    fun request(id: String): Request = requests[id] ?: throw Refusal(404, "Solicitud desconocida.")

    fun deviceReply(device: Device) = DeviceReply(device.id, device.personId, device.label, device.deviceClass, device.state, device.backupVerified)

    private companion object {
        val OPEN = setOf("pending_approval", "awaiting_recovery", "challenge_ready")
    }
}
