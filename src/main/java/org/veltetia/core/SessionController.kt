/*
 * The signed-in side of one unlocked device. It owns the vault handle from construction on and
 * speaks to the office for every job of the screens; results reach the UI only through its four
 * StateFlows. Each job lives in an area object beside this file; the members here hand over to
 * them. A screen call catches its own failure and shows it in the message of its view; the poll*
 * functions instead throw SessionExpiredException or HttpFailure(401) once the session is gone,
 * so the screen can show that the session ended.
 */
package org.veltetia.core

import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SessionController(
    internal val config: ProfileConfig,
    vaultHandle: Long,
    initialState: PublicClientState,
    savePublicState: (PublicClientState) -> Unit,
    internal val deliveryStore: DurableDeliveryStore,
    transport: HttpTransport = UrlConnectionTransport(),
    internal val trace: CryptoTrace = CryptoTrace.shared,
) {
    internal val keys = DeviceKeys(vaultHandle, config.signatureScheme)
    internal val trust = Trust(config, initialState, savePublicState)
    internal val office = OfficeClient(transport, config.apiBaseUrl, config.caBaseUrl) { sessionEnded() }
    /**
     * Work runs on the IO dispatcher under a SupervisorJob, so a failing child such as the expiry
     * timer does not cancel its siblings. After lock cancels this scope, any later launch on it is
     * cancelled at once, so no new expiry timer runs once the device is locked.
     */
    internal val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Counts act calls in flight. Two overlapping actions move it 1, 2, 1, 0, so busy stays true
     * until the last one finishes.
     */
    private val running = AtomicInteger()
    /**
     * CopyOnWriteArrayList lets onLock add entries from IO threads while lock iterates the list
     * without a concurrent-modification failure.
     */
    private val wipes = CopyOnWriteArrayList<() -> Unit>()

    /**
     * The initial view comes only from the config and the vault keys, before any contact with the
     * office. The receiving key is shown as hex.
     */
    internal val client = MutableStateFlow(
        ClientView(
            personId = config.personId,
            deviceId = config.deviceId,
            receivingPublicKey = Encoding.hex(keys.receivingRaw),
            signatureProfile = config.signatureScheme,
            signingKeyHash = keys.signingKeyHash,
        ),
    )
    /**
     * The mutable flows are internal so the area objects can update them. Screens get the
     * read-only StateFlow views below.
     */
    internal val documentState = MutableStateFlow(DocumentView())
    internal val recoveryState = MutableStateFlow(RecoveryView())
    internal val caseState = MutableStateFlow(CaseAdminView())
    val state: StateFlow<ClientView> = client
    val documents: StateFlow<DocumentView> = documentState
    val recovery: StateFlow<RecoveryView> = recoveryState
    val cases: StateFlow<CaseAdminView> = caseState

    /**
     * The area objects are built with this while the controller is still being initialized. They
     * are declared after the keys, trust, office and state flows, so any of them that reads the
     * controller during construction finds those fields already set; moving them higher would
     * expose null fields.
     */
    internal val enrollment = Enrollment(this)
    internal val people = People(this)
    internal val caseBook = Cases(this)
    internal val documentDesk = Documents(this)
    internal val openings = Openings(this)
    internal val endorsements = Endorsements(this)
    internal val backups = Backups(this)
    internal val deliveries = Deliveries(this)
    internal val deviceRecovery = DeviceRecovery(this)

    /** Wipes every secret, stops the background work and closes the vault handle; never throws. */
    suspend fun lock() {
        // Background work is cancelled and the token dropped before secrets are wiped, so the
        // expiry timer cannot act on a half-locked controller.
        background.cancel()
        office.token = null
        // Each wipe runs under its own runCatching, so one failing wipe neither skips the others
        // nor breaks lock's promise not to throw.
        wipes.forEach { runCatching { it() } }
        runCatching { keys.close() }
        // The view is marked locked and signed out whatever the earlier steps did.
        client.update { it.copy(locked = true, busy = false, authenticated = false, expiresAt = null, scope = null) }
    }

    suspend fun enroll() = enrollment.enroll()
    suspend fun restartEnrollment() = enrollment.restart()
    suspend fun refreshEnrollment() = enrollment.refresh()

    /** Answers the office's challenge with this device's signing key and opens a session; a refusal ends the old one. */
    suspend fun login() = act(::sayClient) {
        // Any failure, including a refused CRL or signature, first clears the token and signed-in
        // fields, then propagates so act reports it.
        try { openSession() } catch (refused: Exception) { sessionEnded(); throw refused }
    }

    private fun openSession() {
        // The revocation list is fetched and accepted before asking for a challenge, so a failure
        // there stops the login before any signing.
        refreshCrl()
        // The challenge and open requests go without auth because no token exists yet.
        val challenge = office.post<SessionChallengeRequest, SessionChallenge>("/sessions/challenge", SessionChallengeRequest(config.deviceId), auth = false)
        // The signed statement binds the purpose "session", this device id, the challenge id and
        // its nonce, so a signature for one challenge cannot open a different one.
        val statement = OfficeProtocol.statement("session", config.deviceId, challenge.id, challenge.nonce)
        val signature = signTraced(TraceFlow.SESION, "Firmar el reto de sesión", statement)
        val grant = office.post<SessionOpen, SessionGrant>(
            "/sessions", SessionOpen(challenge.id, config.deviceId, Encoding.base64(signature)), auth = false,
        )
        // The token is stored before the view says authenticated, so anything reacting to the
        // state already finds a token in place.
        office.token = grant.token
        client.update {
            it.copy(
                authenticated = true, expiresAt = grant.expiresAt, scope = grant.scope,
                enrollmentState = if (grant.scope == "normal") "active" else "provisioning", message = "Sesión iniciada.",
            )
        }
        background.launch {
            // expiresAt is in epoch seconds, so it is scaled to milliseconds. A grant expiring 600
            // s from now waits 600000 ms, and one already past waits 0.
            delay((grant.expiresAt * 1000 - System.currentTimeMillis()).coerceAtLeast(0))
            // The session is ended only if the token is still this grant's, so a timer left from
            // an earlier login cannot sign out a newer session.
            if (office.token == grant.token) sessionEnded()
        }
    }

    suspend fun logout() = act(::sayClient) {
        // finally ends the local session even when the office's delete fails. In that case the
        // message below is skipped and act reports the failure instead.
        try { office.delete("/sessions/current") } finally { sessionEnded() }
        sayClient("Sesión cerrada.")
    }

    suspend fun refreshDevices() = enrollment.refreshDevices()
    suspend fun refreshEnrollments() = enrollment.pollApprovals()
    suspend fun inspectEnrollment(enrollmentId: String) = enrollment.inspect(enrollmentId)
    suspend fun decideEnrollment(enrollmentId: String, signingKeyHash: String, receivingPublicKey: String, approve: Boolean) =
        enrollment.decide(enrollmentId, signingKeyHash, receivingPublicKey, approve)
    suspend fun revokeDevice(deviceId: String, reason: String) = enrollment.revoke(deviceId, reason)

    /** Runs one screen action off the UI thread: busy while it runs, a failure shown through [report]. */
    internal suspend fun act(report: (String) -> Unit, block: suspend () -> Unit) {
        // incrementAndGet is at least 1 here, so busy is always set true at the start.
        client.update { it.copy(busy = running.incrementAndGet() > 0) }
        try {
            // The block runs on the IO dispatcher, so network and vault calls stay off the
            // caller's thread.
            withContext(Dispatchers.IO) { block() }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown rather than shown, so coroutine cancellation still
            // propagates and does not appear as an error message.
            throw cancelled
        } catch (failure: Exception) {
            // Only Exception is caught. An Error passes through after the finally block.
            report(describe(failure))
        } finally {
            // Decrementing in finally keeps the counter balanced on success, failure and
            // cancellation alike.
            client.update { it.copy(busy = running.decrementAndGet() > 0) }
        }
    }

    /** Like [act], for the calls the screen expects to throw: the failure is shown and then rethrown. */
    internal suspend fun actOrThrow(report: (String) -> Unit, block: suspend () -> Unit) {
        // act swallows the failure after reporting it, so the block records it here. It is
        // rethrown once act has returned, which means after the message is shown and busy has been
        // lowered.
        var refusal: Exception? = null
        act(report) {
            try { block() } catch (failure: Exception) { refusal = failure; throw failure }
        }
        refusal?.let { throw it }
    }

    /**
     * The order of the cases matters. ClientProblem text is shown as is. A 401 is tested before
     * other HttpFailures, so HttpFailure(401) shows the expiry text while HttpFailure(500) shows
     * its own message. Anything unmatched gets the generic text.
     */
    internal fun describe(failure: Throwable): String = when {
        failure is ClientProblem -> failure.message.orEmpty()
        failure is SessionExpiredException || (failure is HttpFailure && failure.status == 401) ->
            "La sesión ha vencido. Inicie sesión de nuevo."
        failure is HttpFailure -> failure.message.orEmpty()
        failure is IOException -> "No se pudo contactar con el despacho."
        failure is SecurityException || failure is java.security.GeneralSecurityException -> "La verificación criptográfica falló."
        else -> "No se pudo completar la operación."
    }

    /**
     * Each say helper writes only the message of its own view and leaves the other three
     * untouched.
     */
    internal fun sayClient(text: String) = client.update { it.copy(message = text) }
    internal fun sayRecovery(text: String) = recoveryState.update { it.copy(message = text) }
    internal fun sayDocuments(text: String) = documentState.update { it.copy(message = text) }
    internal fun sayCases(text: String) = caseState.update { it.copy(message = text) }

    /** Registers what lock must wipe, such as an opened file or a rebuilt key. */
    internal fun onLock(wipe: () -> Unit) {
        // Entries run once, in registration order, when lock is called. They are never removed.
        wipes += wipe
    }

    /** Fetches the CA's revocation list and accepts it against the saved floor. */
    internal fun refreshCrl() = trust.accept(office.caBytes("/crl"))

    /** Signs [statement] with the vault's signing key as one traced step of [flow]. */
    internal fun signTraced(flow: TraceFlow, title: String, statement: ByteArray): ByteArray = trace.measure(
        flow, title, IdentityTrace.scheme(config.signatureScheme),
        if (config.signatureScheme == 2) "RFC 8017 §8.1 (RSASSA-PSS)" else "RFC 8032 §5.1",
        { signature: ByteArray ->
            listOf(
                TraceField.Digest("Mensaje firmado", "SHA3-256", sha3(statement)),
                TraceField.Bytes("Firma", signature, signature.size, false),
                TraceField.Hidden("Clave privada de firma", if (config.signatureScheme == 2) 384 else 32),
            )
        },
    ) { keys.sign(statement) }

    /**
     * Ends the session only locally, with no office call. Calling it twice leaves the same state.
     */
    internal fun sessionEnded() {
        office.token = null
        client.update { it.copy(authenticated = false, expiresAt = null, scope = null) }
    }

    /**
     * The remaining members only hand over to the area objects. Results and failures appear in the
     * matching StateFlow.
     */
    suspend fun refreshPeople() = people.refreshPeople()
    suspend fun registerPerson(displayName: String, kind: String, identityVerified: Boolean, signatureScheme: Int) = people.registerPerson(displayName, kind, identityVerified, signatureScheme)
    suspend fun dismissRegistration(personId: String) = people.dismissRegistration(personId)
    suspend fun listCases() = caseBook.listCases()
    suspend fun selectCase(caseId: String) = caseBook.selectCase(caseId)
    suspend fun selectCase(case: CaseItem) = caseBook.selectCase(case)
    suspend fun openDocument(document: DocumentItem) = documentDesk.openDocument(document)
    suspend fun uploadFile(fileName: String, mimeClaim: String, content: ByteArray, recipients: Map<String, String>, replacesDocumentId: String?, confirmedSharingMode: String?) = documentDesk.uploadFile(fileName, mimeClaim, content, recipients, replacesDocumentId, confirmedSharingMode)
    suspend fun retryUpload() = documentDesk.retryUpload()
    suspend fun exportOpenedFile(write: (name: String, mime: String, bytes: ByteArray) -> Unit) = documentDesk.exportOpenedFile(write)
    suspend fun clearOpenedFile() = documentDesk.clearOpenedFile()
    suspend fun inspectSignature(documentId: String, version: Long) = documentDesk.inspectSignature(documentId, version)
    suspend fun exportSignature(name: String, write: (envelope: ByteArray, signature: ByteArray) -> Unit) = documentDesk.exportSignature(name, write)
    suspend fun clearSignature() = documentDesk.clearSignature()
    suspend fun requestAccess(documentId: String, version: Long) = openings.requestAccess(documentId, version)
    suspend fun requestRotation(documentId: String, version: Long) = openings.requestRotation(documentId, version)
    suspend fun listAccessRequests() = openings.listAccessRequests()
    suspend fun refreshAccess() = openings.refreshAccess()
    suspend fun inspectRequest(requestId: String) = openings.inspectRequest(requestId)
    suspend fun contribute(requesterDeviceId: String, requestId: String) = openings.contribute(requesterDeviceId, requestId)
    suspend fun declineRequest(requestId: String) = openings.declineRequest(requestId)
    suspend fun cancelAccess() = openings.cancelAccess()
    suspend fun openDocument() = openings.openReconstructed()
    suspend fun publishOpenedRotation(recipients: Map<String, String>, confirmedSharingMode: String?) = openings.publishOpenedRotation(recipients, confirmedSharingMode)
    suspend fun confirmSignature() = endorsements.confirmSignature()
    suspend fun resendEndorsements() = endorsements.resendEndorsements()
    suspend fun createReceivingBackup(write: (backup: ByteArray, secret: ByteArray) -> Unit) = backups.createReceivingBackup(write)
    suspend fun verifyReceivingBackup(backup: ByteArray, secret: ByteArray, independentCustody: Boolean) = backups.verifyReceivingBackup(backup, secret, independentCustody)
    suspend fun exportSigningKeys(password: ByteArray, write: (encryptedPrivatePem: ByteArray, publicPem: ByteArray) -> Unit) = backups.exportSigningKeys(password, write)
    suspend fun createDeliveryBatch(sourceDeviceId: String, targetDeviceId: String) = deliveries.createDeliveryBatch(sourceDeviceId, targetDeviceId)
    suspend fun loadDeliveryBatch(batchId: String) = deliveries.loadDeliveryBatch(batchId)
    suspend fun refreshDeliveryBatch(batchId: String) = deliveries.refreshDeliveryBatch(batchId)
    suspend fun selectDeliveryItem(itemId: String) = deliveries.selectDeliveryItem(itemId)
    suspend fun transferReceivedShare(itemId: String) = deliveries.transferReceivedShare(itemId)
    suspend fun acceptVerifiedShare(itemId: String) = deliveries.acceptVerifiedShare(itemId)
    suspend fun finishDeliveryInventory(lost: Set<String>) = deliveries.finishDeliveryInventory(lost)
    suspend fun createNextDeliveryBatch() = deliveries.createNextDeliveryBatch()
    suspend fun cancelDeliveryBatch() = deliveries.cancelDeliveryBatch()
    suspend fun authorizeRecovery(enrollmentId: String, lostDeviceIds: Set<String>, identified: Boolean) = deviceRecovery.authorizeRecovery(enrollmentId, lostDeviceIds, identified)
    suspend fun loadRecovery(recoveryId: String) = deviceRecovery.loadRecovery(recoveryId)
    suspend fun restartRecoveryInventory(recoveryId: String) = deviceRecovery.restartRecoveryInventory(recoveryId)
    suspend fun restoreReceivingBackup(sourceDeviceId: String, backup: ByteArray, secret: ByteArray) = deviceRecovery.restoreReceivingBackup(sourceDeviceId, backup, secret)
    suspend fun clearRestoredBackups() = deviceRecovery.clearRestoredBackups()
    suspend fun activateReplacement(acceptLosses: Boolean) = deviceRecovery.activateReplacement(acceptLosses)
    suspend fun refreshDeviceOperation() = deviceRecovery.refreshDeviceOperation()
    suspend fun retryPendingDeviceOperation() = deviceRecovery.retryPendingDeviceOperation()
    suspend fun discardPendingDeviceOperation(confirmed: Boolean) = deviceRecovery.discardPendingDeviceOperation(confirmed)
}

/**
 * These extensions and top-level functions reach the internal area objects from outside the class
 * body. Their names tell which ones act on the controller directly.
 */
suspend fun SessionController.pollCases() = caseBook.pollCases()
suspend fun SessionController.pollAccessRequests() = openings.pollAccessRequests()
suspend fun SessionController.pollDevices() = enrollment.pollDevices()
suspend fun SessionController.pollEndorsements(documentId: String, version: Long) = endorsements.pollEndorsements(documentId, version)
suspend fun SessionController.refreshEndorsements(documentId: String, version: Long) = endorsements.refreshEndorsements(documentId, version)
suspend fun SessionController.exportEndorsementEvidence(write: (files: Map<String, ByteArray>) -> Unit) = endorsements.exportEvidence(write)
suspend fun pollEnrollment(controller: SessionController) = controller.enrollment.poll()
suspend fun pollApprovals(controller: SessionController) = controller.enrollment.pollApprovals()
suspend fun refreshCaseAdministration(controller: SessionController) = controller.caseBook.refreshAdministration()
suspend fun retryPendingEndorsements(controller: SessionController) = controller.endorsements.retryPending()
suspend fun createCase(controller: SessionController, draft: CaseDraft) = controller.caseBook.createCase(draft)
suspend fun updateCasePolicy(controller: SessionController, item: CaseItem, draft: CaseDraft) = controller.caseBook.updateCasePolicy(item, draft)
suspend fun updateGlobalPolicy(controller: SessionController, minThreshold: Int, maxLawyers: Int) = controller.caseBook.updateGlobalPolicy(minThreshold, maxLawyers)
