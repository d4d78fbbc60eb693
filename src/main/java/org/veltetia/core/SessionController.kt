/*
 * The signed-in side of one unlocked device: it owns the vault handle from construction on and
 * speaks to the office for every job of the screens. Results reach the UI only through the four
 * StateFlows.
 */
package org.veltetia.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SessionController(
    session: ProfileConfig,
    vaultHandle: Long,
    initialState: PublicClientState,
    savePublicState: (PublicClientState) -> Unit,
    deliveryStore: DurableDeliveryStore,
) {
    private val mutableState = MutableStateFlow(ClientView(personId = session.personId, deviceId = session.deviceId, signatureProfile = session.signatureScheme))
    val state: StateFlow<ClientView> = mutableState
    val documents: StateFlow<DocumentView> = MutableStateFlow(DocumentView())
    val recovery: StateFlow<RecoveryView> = MutableStateFlow(RecoveryView())
    val cases: StateFlow<CaseAdminView> = MutableStateFlow(CaseAdminView())

    private val handle = java.util.concurrent.atomic.AtomicLong(vaultHandle)

    /** Wipes the session and closes the vault handle; safe to call twice or during another call. */
    suspend fun lock() {
        val open = handle.getAndSet(0)
        if (open != 0L) runCatching { NativeBridge.close(open) }
        mutableState.value = mutableState.value.copy(locked = true, authenticated = false, expiresAt = null, busy = false)
    }
    suspend fun enroll(): Unit = TODO("Stand-in office server; device enrollment, approval and revocation; login, logout and session expiry")
    suspend fun restartEnrollment(): Unit = TODO("Stand-in office server; device enrollment, approval and revocation; login, logout and session expiry")
    suspend fun refreshEnrollment(): Unit = TODO("Stand-in office server; device enrollment, approval and revocation; login, logout and session expiry")
    suspend fun login(): Unit = TODO("Stand-in office server; device enrollment, approval and revocation; login, logout and session expiry")
    suspend fun logout(): Unit = TODO("Stand-in office server; device enrollment, approval and revocation; login, logout and session expiry")
    suspend fun refreshDevices(): Unit = TODO("Stand-in office server; device enrollment, approval and revocation; login, logout and session expiry")
    suspend fun refreshEnrollments(): Unit = TODO("Stand-in office server; device enrollment, approval and revocation; login, logout and session expiry")
    suspend fun inspectEnrollment(enrollmentId: String): Unit = TODO("Stand-in office server; device enrollment, approval and revocation; login, logout and session expiry")
    suspend fun decideEnrollment(enrollmentId: String, signingKeyHash: String, receivingPublicKey: String, approve: Boolean): Unit = TODO("Stand-in office server; device enrollment, approval and revocation; login, logout and session expiry")
    suspend fun revokeDevice(deviceId: String, reason: String): Unit = TODO("Stand-in office server; device enrollment, approval and revocation; login, logout and session expiry")
    suspend fun refreshPeople(): Unit = TODO("Register people and invite their devices")
    suspend fun registerPerson(displayName: String, kind: String, identityVerified: Boolean, signatureScheme: Int): Unit = TODO("Register people and invite their devices")
    suspend fun dismissRegistration(personId: String): Unit = TODO("Register people and invite their devices")
    suspend fun listCases(): Unit = TODO("Cases and policies")
    suspend fun selectCase(caseId: String): Unit = TODO("Cases and policies")
    suspend fun selectCase(case: CaseItem): Unit = TODO("Cases and policies")
    suspend fun openDocument(document: DocumentItem): Unit = TODO("Documents: sign, encrypt and publish, open in direct mode")
    suspend fun uploadFile(fileName: String, mimeClaim: String, content: ByteArray, recipients: Map<String, String>, replacesDocumentId: String?, confirmedSharingMode: String?): Unit = TODO("Documents: sign, encrypt and publish, open in direct mode")
    suspend fun retryUpload(): Unit = TODO("Documents: sign, encrypt and publish, open in direct mode")
    suspend fun exportOpenedFile(write: (name: String, mime: String, bytes: ByteArray) -> Unit): Unit = TODO("Documents: sign, encrypt and publish, open in direct mode")
    suspend fun clearOpenedFile(): Unit = TODO("Documents: sign, encrypt and publish, open in direct mode")
    suspend fun inspectSignature(documentId: String, version: Long): Unit = TODO("Documents: sign, encrypt and publish, open in direct mode")
    suspend fun exportSignature(name: String, write: (envelope: ByteArray, signature: ByteArray) -> Unit): Unit = TODO("Documents: sign, encrypt and publish, open in direct mode")
    suspend fun clearSignature(): Unit = TODO("Documents: sign, encrypt and publish, open in direct mode")
    suspend fun requestAccess(documentId: String, version: Long): Unit = TODO("Joint openings and rotation")
    suspend fun requestRotation(documentId: String, version: Long): Unit = TODO("Joint openings and rotation")
    suspend fun listAccessRequests(): Unit = TODO("Joint openings and rotation")
    suspend fun refreshAccess(): Unit = TODO("Joint openings and rotation")
    suspend fun inspectRequest(requestId: String): Unit = TODO("Joint openings and rotation")
    suspend fun contribute(requesterDeviceId: String, requestId: String): Unit = TODO("Joint openings and rotation")
    suspend fun declineRequest(requestId: String): Unit = TODO("Joint openings and rotation")
    suspend fun cancelAccess(): Unit = TODO("Joint openings and rotation")
    suspend fun openDocument(): Unit = TODO("Joint openings and rotation")
    suspend fun publishOpenedRotation(recipients: Map<String, String>, confirmedSharingMode: String?): Unit = TODO("Joint openings and rotation")
    suspend fun confirmSignature(): Unit = TODO("Signatures section")
    suspend fun resendEndorsements(): Unit = TODO("Signatures section")
    suspend fun createReceivingBackup(write: (backup: ByteArray, secret: ByteArray) -> Unit): Unit = TODO("Receiving-key backup and signing-key export")
    suspend fun verifyReceivingBackup(backup: ByteArray, secret: ByteArray, independentCustody: Boolean): Unit = TODO("Receiving-key backup and signing-key export")
    suspend fun exportSigningKeys(password: ByteArray, write: (encryptedPrivatePem: ByteArray, publicPem: ByteArray) -> Unit): Unit = TODO("Receiving-key backup and signing-key export")
    suspend fun createDeliveryBatch(sourceDeviceId: String, targetDeviceId: String): Unit = TODO("Delivery of shares between a person's own devices")
    suspend fun loadDeliveryBatch(batchId: String): Unit = TODO("Delivery of shares between a person's own devices")
    suspend fun refreshDeliveryBatch(batchId: String): Unit = TODO("Delivery of shares between a person's own devices")
    suspend fun selectDeliveryItem(itemId: String): Unit = TODO("Delivery of shares between a person's own devices")
    suspend fun transferReceivedShare(itemId: String): Unit = TODO("Delivery of shares between a person's own devices")
    suspend fun acceptVerifiedShare(itemId: String): Unit = TODO("Delivery of shares between a person's own devices")
    suspend fun finishDeliveryInventory(lost: Set<String>): Unit = TODO("Delivery of shares between a person's own devices")
    suspend fun createNextDeliveryBatch(): Unit = TODO("Delivery of shares between a person's own devices")
    suspend fun cancelDeliveryBatch(): Unit = TODO("Delivery of shares between a person's own devices")
    suspend fun authorizeRecovery(enrollmentId: String, lostDeviceIds: Set<String>, identified: Boolean): Unit = TODO("Recovery and replacement of a device")
    suspend fun loadRecovery(recoveryId: String): Unit = TODO("Recovery and replacement of a device")
    suspend fun restartRecoveryInventory(recoveryId: String): Unit = TODO("Recovery and replacement of a device")
    suspend fun restoreReceivingBackup(sourceDeviceId: String, backup: ByteArray, secret: ByteArray): Unit = TODO("Recovery and replacement of a device")
    suspend fun clearRestoredBackups(): Unit = TODO("Recovery and replacement of a device")
    suspend fun activateReplacement(acceptLosses: Boolean): Unit = TODO("Recovery and replacement of a device")
    suspend fun refreshDeviceOperation(): Unit = TODO("Recovery and replacement of a device")
    suspend fun retryPendingDeviceOperation(): Unit = TODO("Recovery and replacement of a device")
    suspend fun discardPendingDeviceOperation(confirmed: Boolean): Unit = TODO("Recovery and replacement of a device")
}

suspend fun SessionController.pollCases(): Unit = TODO("Cases and policies")
suspend fun SessionController.pollAccessRequests(): Unit = TODO("Joint openings and rotation")
suspend fun SessionController.pollDevices(): Unit = TODO("Stand-in office server; device enrollment, approval and revocation; login, logout and session expiry")
suspend fun SessionController.pollEndorsements(documentId: String, version: Long): Unit = TODO("Signatures section")
suspend fun SessionController.refreshEndorsements(documentId: String, version: Long): Unit = TODO("Signatures section")
suspend fun SessionController.exportEndorsementEvidence(write: (files: Map<String, ByteArray>) -> Unit): Unit = TODO("Signatures section")
suspend fun pollEnrollment(controller: SessionController): Unit = TODO("Stand-in office server; device enrollment, approval and revocation; login, logout and session expiry")
suspend fun pollApprovals(controller: SessionController): Unit = TODO("Stand-in office server; device enrollment, approval and revocation; login, logout and session expiry")
suspend fun refreshCaseAdministration(controller: SessionController): Unit = TODO("Cases and policies")
suspend fun retryPendingEndorsements(controller: SessionController): Unit = TODO("Signatures section")
suspend fun createCase(controller: SessionController, draft: CaseDraft): Unit = TODO("Cases and policies")
suspend fun updateCasePolicy(controller: SessionController, item: CaseItem, draft: CaseDraft): Unit = TODO("Cases and policies")
suspend fun updateGlobalPolicy(controller: SessionController, minThreshold: Int, maxLawyers: Int): Unit = TODO("Cases and policies")
