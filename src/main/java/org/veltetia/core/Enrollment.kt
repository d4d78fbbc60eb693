/*
 * Enrollment of this device, the administrator's queue of requests, and the person's devices.
 * A request carries this device's public keys, signed with its signing key; once an administrator
 * approves it, the office sets a challenge that the device signs, and the CA issues its signing
 * and receiving certificates, which the device checks against the pinned root before it relies on
 * them. An administrator's decision is signed and names the keys it was shown, so the office can
 * refuse it when the request's keys changed.
 */
package org.veltetia.core

import kotlinx.coroutines.flow.update

/**
 * Moves this device's enrollment request through the office and serves the administrator's
 * approval queue and device list, writing results into the client and recovery views. enroll,
 * restart, refresh and poll all go through carryOn. carryOn answers a ready challenge, and once
 * the request reaches an issued state it checks the certificates a single time; show then
 * publishes the state. enrollmentId and certified are the state these calls share: create sets the
 * id and clears the flag, lookup fills in the id when it is unset, and carryOn sets the flag after
 * a passing check. Decisions and revocations are signed statements built with
 * OfficeProtocol.statement.
 */
internal class Enrollment(private val c: SessionController) {
    /**
     * Id of the request being followed. Once it is set, lookup fetches that request directly
     * instead of asking for the device's latest one.
     */
    @Volatile private var enrollmentId: String? = null
    /**
     * Whether the certificates issued for the current request have already been checked.
     */
    @Volatile private var certified = false

    suspend fun enroll() = c.act(c::sayClient) {
        // A new request is created when there is no request or when the existing one is in a
        // restartable state. Any other state is continued as it is.
        val current = lookup()?.takeUnless { it.state in RESTARTABLE } ?: create()
        show(carryOn(current))
    }

    suspend fun restart() = c.act(c::sayClient) {
        // Cancelling is best effort: runCatching swallows any failure, so a new request is still
        // created.
        enrollmentId?.let { id -> runCatching { c.office.send("/enrollments/$id/cancel", Unit, auth = false) } }
        show(carryOn(create()))
    }

    suspend fun refresh() = c.act(c::sayClient) {
        // refresh never creates a request. With none on record, the user gets a ClientProblem.
        show(carryOn(lookup() ?: throw ClientProblem("Este equipo aún no tiene una solicitud de inscripción.")))
    }

    /** The 5-second follow-up of an own request in progress; failures propagate. */
    suspend fun poll() {
        // Does nothing when there is no request. Because poll is not wrapped in act, errors go to
        // the caller.
        lookup()?.let { show(carryOn(it)) }
    }

    suspend fun pollApprovals() {
        val entries = c.office.list<EnrollmentEntry>("/admin/enrollments")
        c.recoveryState.update { view -> view.copy(approvals = entries.map(::pending)) }
    }

    suspend fun inspect(id: String) = c.act(c::sayRecovery) {
        val entry = c.office.get<EnrollmentEntry>("/admin/enrollments/$id")
        c.recoveryState.update { it.copy(candidate = candidate(entry)) }
    }

    suspend fun decide(id: String, signingKeyHash: String, receivingPublicKey: String, approve: Boolean) = c.act(c::sayRecovery) {
        // The statement names the key hash and receiving key the administrator was shown. This
        // lets the office refuse the decision if the request's keys have changed since.
        val statement = OfficeProtocol.statement("decision", id, approve.toString(), signingKeyHash, receivingPublicKey)
        val signature = c.signTraced(TraceFlow.APROBACION, if (approve) "Firmar la aprobación" else "Firmar el rechazo", statement)
        val entry = c.office.post<EnrollmentDecision, EnrollmentEntry>(
            "/admin/enrollments/$id/decision",
            EnrollmentDecision(approve, signingKeyHash, receivingPublicKey, Encoding.base64(signature)),
        )
        // The decided entry leaves the approvals list right away rather than at the next
        // pollApprovals.
        c.recoveryState.update { view ->
            view.copy(candidate = candidate(entry), approvals = view.approvals.filterNot { it.id == id })
        }
        c.sayRecovery(if (approve) "Inscripción aprobada." else "Inscripción rechazada.")
    }

    suspend fun refreshDevices() = c.act(c::sayRecovery) { pollDevices() }

    suspend fun pollDevices() {
        val me = c.office.get<PersonEntry>("/me")
        val devices = c.office.list<DeviceReply>("/devices")
        c.recoveryState.update { view ->
            view.copy(
                isAdmin = me.admin,
                devices = devices.map { DeviceInfo(it.id, it.label, it.deviceClass, it.state) },
                backupVerified = view.backupVerified || devices.any { it.id == c.config.deviceId && it.backupVerified },
            )
        }
    }

    suspend fun revoke(deviceId: String, reason: String) = c.act(c::sayRecovery) {
        // Only these two reasons are accepted, and the check happens before anything is signed.
        if (reason != "lost" && reason != "compromise") throw ClientProblem("Motivo de revocación desconocido.")
        val signature = c.keys.sign(OfficeProtocol.statement("revoke", deviceId, reason))
        c.office.post<RevokeRequest, DeviceReply>("/devices/$deviceId/revoke", RevokeRequest(reason, Encoding.base64(signature)))
        // Refreshing the CRL makes the newly revoked certificates show in later trust checks.
        c.refreshCrl()
        pollDevices()
        c.sayRecovery("Equipo ${deviceId.take(8)} revocado; sus certificados figuran en la lista de revocación.")
    }

    /** The request this device follows: the one it made here, else the office's latest for it. */
    private fun lookup(): EnrollmentReply? {
        // With a known id, any HttpFailure, including 404, propagates here.
        enrollmentId?.let { return c.office.get("/enrollments/$it", auth = false) }
        return try {
            // Remembering the found id makes later lookups follow this same request.
            c.office.get<EnrollmentReply>("/devices/${c.config.deviceId}/enrollment", auth = false).also { enrollmentId = it.id }
        } catch (missing: HttpFailure) {
            // A 404 means the office holds no request for this device, so null is returned. Other
            // statuses are rethrown.
            if (missing.status == 404) null else throw missing
        }
    }

    private fun create(): EnrollmentReply {
        val config = c.config
        // The signed statement ties the request to this device's signing key hash and to its
        // receiving key in hex.
        val statement = OfficeProtocol.statement(
            "enroll", config.personId, config.deviceId, config.enrollmentPurpose,
            c.keys.signingKeyHash, Encoding.hex(c.keys.receivingRaw),
        )
        val proof = c.signTraced(TraceFlow.ALTA, "Firmar la solicitud de inscripción", statement)
        val reply = c.office.post<EnrollmentRequest, EnrollmentReply>(
            "/enrollments",
            EnrollmentRequest(
                config.personId, config.deviceId, config.deviceClass, config.label, config.enrollmentPurpose,
                config.replacesDeviceId, config.signatureScheme, Encoding.base64(c.keys.signingSpki),
                Encoding.base64(c.keys.receivingSpki), Encoding.base64(proof),
            ),
            auth = false,
        )
        enrollmentId = reply.id
        // A fresh request needs its own certificate check.
        certified = false
        return reply
    }

    /** Answers a ready challenge, then checks the issued certificates once. */
    private fun carryOn(reply: EnrollmentReply): EnrollmentReply {
        var current = reply
        val challenge = current.challenge
        // A reply to the challenge replaces current. If that reply already comes back in an issued
        // state, the certificates are checked in the same call.
        if (current.state == "challenge_ready" && challenge != null) {
            val statement = OfficeProtocol.statement("challenge", current.id, c.config.deviceId, challenge)
            val signature = c.signTraced(TraceFlow.APROBACION, "Firmar el reto de inscripción", statement)
            current = c.office.post("/enrollments/${current.id}/response", ChallengeAnswer(Encoding.base64(signature)), auth = false)
        }
        // Runs once per request: later polls in provisioning or active skip it, because certified
        // is already true.
        if (current.state in ISSUED && !certified) {
            checkCertificates()
            certified = true
        }
        return current
    }

    private fun checkCertificates() {
        // The CRL is refreshed first so that requireValid sees current revocations.
        c.refreshCrl()
        val issued = c.office.caGet<CertificatesReply>("/devices/${c.config.deviceId}")
        val signing = c.trust.requireValid(Encoding.base64(issued.signing), c.config.deviceId, c.config.personId)
        val receiving = c.trust.requireValid(Encoding.base64(issued.receiving), c.config.deviceId, c.config.personId)
        // Compares the full encoded SPKI bytes of both issued keys with the keys held by c.keys.
        val matches = signing.certificate.publicKey.encoded.contentEquals(c.keys.signingSpki) &&
            receiving.certificate.publicKey.encoded.contentEquals(c.keys.receivingSpki)
        c.trace.record(
            TraceFlow.APROBACION, "Verificar los certificados emitidos", "X.509 · Ed25519 (raíz del despacho)", "RFC 5280 §6",
            TraceStatus.DONE,
            listOf(
                TraceField.Check("Firmados por la raíz fijada", true, c.trust.root.subjectX500Principal.name),
                TraceField.Check("Claves iguales a las del almacén", matches, "firma y recepción"),
            ),
        )
        // Thrown after the trace is recorded. certified stays false, so the next carryOn checks
        // again.
        if (!matches) throw ClientProblem("Los certificados emitidos no llevan las claves de este equipo.")
    }

    private fun show(reply: EnrollmentReply) {
        c.client.update { it.copy(enrollmentState = reply.state, enrollmentId = reply.id, message = "Inscripción: ${reply.state}.") }
    }

    private fun pending(entry: EnrollmentEntry) = PendingEnrollment(
        entry.id, entry.personName, entry.personKind, entry.label, entry.deviceClass, entry.purpose,
        entry.state, entry.signingKeyHash, entry.receivingPublicKey, entry.expiresAt,
    )

    private fun candidate(entry: EnrollmentEntry) = EnrollmentCandidate(
        entry.id, entry.personId, entry.label, entry.deviceClass, entry.purpose, entry.state,
        entry.signingKeyHash, entry.receivingPublicKey, entry.expiresAt,
    )

    private companion object {
        // States after which enroll starts a new request instead of following the old one.
        val RESTARTABLE = setOf("rejected", "expired", "blocked", "canceled")
        // States in which carryOn checks the certificates.
        val ISSUED = setOf("provisioning", "active")
    }
}
