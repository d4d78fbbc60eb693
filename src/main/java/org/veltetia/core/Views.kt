/*
 * The snapshots that SessionController publishes through its four StateFlows, and the items they
 * hold. They are plain immutable data: the controller replaces a snapshot whole when something
 * changes, and the screens only read them.
 */
package org.veltetia.core

import kotlinx.serialization.Serializable

/** Session, enrollment and lock state of this device (SessionController.state). */
data class ClientView(
    val locked: Boolean = false,
    val busy: Boolean = false,
    val message: String = "",
    val authenticated: Boolean = false,
    val expiresAt: Long? = null,
    val enrollmentState: String? = null,
    val enrollmentId: String? = null,
    val scope: String? = null,
    val personId: String,
    val deviceId: String,
    val receivingPublicKey: String = "",
    val signatureProfile: Int,
    val signingKeyHash: String = "",
)

/** Periodic reads run only while the vault is open and no call is in progress. */
val ClientView.allowsAutoRefresh: Boolean get() = !locked && !busy

/** This device's signing-key fingerprint, for comparing out of band. */
fun getSigningFingerprint(state: ClientView): String = SigningFingerprint.short(state.signingKeyHash)

/** Cases, documents, joint openings, the opened file and signatures (SessionController.documents). */
data class DocumentView(
    val message: String = "",
    val cases: List<CaseItem> = emptyList(),
    val selectedCase: CaseItem? = null,
    val documents: List<DocumentItem> = emptyList(),
    val requests: List<AccessItem> = emptyList(),
    val selectedRequest: AccessItem? = null,
    val pendingRequestId: String? = null,
    val canContribute: Boolean = false,
    val canDecline: Boolean = false,
    val canOpen: Boolean = false,
    val opened: OpenedFile? = null,
    val openedVersion: OpenedVersion? = null,
    val canRotateOpened: Boolean = false,
    val recipients: List<Recipient> = emptyList(),
    val modeWarning: String? = null,
    val uploadPending: Boolean = false,
    val signature: VersionSignatureInfo? = null,
    val endorsement: EndorsementStatus? = null,
    val pendingEndorsements: Int = 0,
)

/** An authenticated, decrypted file; the bytes stay inside the controller. */
data class OpenedFile(val name: String, val mime: String, val size: Int, val previewText: String?)

/** Which version is open, and whether it was opened to read ("open") or to rotate ("rotate"). */
data class OpenedVersion(val documentId: String, val version: Long, val intent: String, val sharingMode: String)

/**
 * One person among the recipients, with that person's devices grouped under the entry rather than
 * listed flat.
 */
data class Recipient(val personId: String, val kind: String, val devices: List<RecipientDevice>)

/**
 * A device named inside a Recipient; it carries an id, a label and a class but no key material.
 */
data class RecipientDevice(val deviceId: String, val label: String, val deviceClass: String)

/**
 * A document row of a case; currentVersion is a Long, like the version fields of OpenedVersion and
 * AccessItem.
 */
data class DocumentItem(val id: String, val caseId: String, val currentVersion: Long, val ownerPersonId: String)

/**
 * A joint opening request as serializable data; no field has a default, so decoding fails when any
 * field is absent, and decisions holds one AccessDecision per answer.
 */
@Serializable
data class AccessItem(
    val id: String,
    val documentId: String,
    val version: Long,
    val state: String,
    val intent: String,
    val requesterPersonId: String,
    val requesterDeviceId: String,
    val expiresAt: Long,
    val decisions: List<AccessDecision>,
)

/**
 * One answer inside AccessItem.decisions, keyed by the person who gave it; decision is a free
 * string.
 */
@Serializable
data class AccessDecision(val personId: String, val decision: String)

/**
 * The endorsement state of one document version and its sharing mode, with one
 * EndorsementSignerInfo per signer; problem and certificateNotice are nullable texts beside the
 * boolean flags.
 */
data class EndorsementStatus(
    val documentId: String,
    val version: Long,
    val sharingMode: String,
    val signers: List<EndorsementSignerInfo>,
    val completeVerified: Boolean,
    val canSign: Boolean,
    val divergence: Boolean,
    val modeMismatch: Boolean,
    val certificateNotice: String?,
    val problem: String?,
)

/**
 * One signer within an EndorsementStatus; matchesLocal and serverTime are nullable, so a null is a
 * case of its own apart from false or zero.
 */
data class EndorsementSignerInfo(
    val personId: String,
    val displayName: String?,
    val role: String,
    val signed: Boolean,
    val verified: Boolean,
    val matchesLocal: Boolean?,
    val certificateStatus: Int,
    val serverTime: Long?,
)

/**
 * The signature over one version's envelope: the envelope's SHA-3 digest and byte count, the
 * author device, the signer key id and the signature in base64.
 */
data class VersionSignatureInfo(
    val documentId: String,
    val version: Long,
    val profile: Int,
    val authorDeviceId: String,
    val signerKeyId: String,
    val envelopeSha3: String,
    val envelopeBytes: Int,
    val signatureBase64: String,
)

/** Directory, all cases and the global policy (SessionController.cases). */
data class CaseAdminView(
    val message: String = "",
    val me: PersonEntry? = null,
    val people: List<PersonEntry> = emptyList(),
    val cases: List<CaseItem> = emptyList(),
    val global: GlobalPolicyInfo? = null,
)

/**
 * A directory row; People.loadDirectory decodes it from /me and /people, and registerPerson gets
 * one back from POST /admin/people and copies four of its fields into RegisteredPerson.
 */
@Serializable
data class PersonEntry(
    val personId: String,
    val displayName: String,
    val kind: String,
    val admin: Boolean,
    val signatureScheme: Int,
)

/**
 * Office-wide case limits; revision defaults to 0 when the decoded input lacks it, while
 * minThreshold and maxLawyers must be present.
 */
@Serializable
data class GlobalPolicyInfo(val minThreshold: Int, val maxLawyers: Int, val revision: Long = 0)

/**
 * A case as decoded; managerPersonId, defaulting to null, is the only field with a default, so
 * every other field must be present.
 */
@Serializable
data class CaseItem(
    val id: String,
    val code: String,
    val archived: Boolean,
    val clientPersonId: String,
    val lawyerPersonIds: List<String>,
    val managerPersonId: String? = null,
    val sharingMode: String,
    val threshold: Int,
    val revision: Long,
)

/**
 * The fields of a case form; unlike CaseItem it has no id, archived flag or revision,
 * managerPersonId is required and it is not serializable.
 */
data class CaseDraft(
    val code: String,
    val clientPersonId: String,
    val lawyerPersonIds: List<String>,
    val managerPersonId: String,
    val threshold: Int,
    val sharingMode: String,
)

/** Devices, enrollments, registrations, backups, deliveries and recovery (SessionController.recovery). */
data class RecoveryView(
    val message: String = "",
    val isAdmin: Boolean = false,
    val devices: List<DeviceInfo> = emptyList(),
    val pendingOperation: Boolean = false,
    val backupVerified: Boolean = false,
    val authorization: RecoveryInfo? = null,
    val restoredSourceDeviceIds: List<String> = emptyList(),
    val hasPendingMutation: Boolean = false,
    val canActivate: Boolean = false,
    val operation: OperationInfo? = null,
    val approvals: List<PendingEnrollment> = emptyList(),
    val candidate: EnrollmentCandidate? = null,
    val batch: DeliveryBatchInfo? = null,
    val items: List<DeliveryItemInfo> = emptyList(),
    val selectedItem: DeliveryItemInfo? = null,
    val canComplete: Boolean = false,
    val canDeliver: Boolean = false,
    val canAccept: Boolean = false,
    val registeredPerson: RegisteredPerson? = null,
    val shownRegistration: ShownRegistration? = null,
    val registrationUsed: Boolean = false,
)

/**
 * A device row for the recovery screen; state is a free string.
 */
data class DeviceInfo(val id: String, val label: String, val deviceClass: String, val state: String)

/**
 * The progress of a device operation; errorCode defaults to null when absent from the decoded
 * input.
 */
@Serializable
data class OperationInfo(val id: String, val kind: String, val state: String, val stage: String, val errorCode: String? = null)

/**
 * The invitation on screen, by person id alone; refreshPeople compares it by value so a late used
 * flag lands only if the same invitation is still shown, and dismissRegistration clears it only
 * for a matching id.
 */
data class ShownRegistration(val personId: String)

/** A person the administrator has just registered, from which the invitation is built. */
data class RegisteredPerson(val personId: String, val displayName: String, val kind: String, val signatureScheme: Int)

/**
 * A recovery authorization for one target device drawing on sourceDeviceIds; batchId defaults to
 * null when absent.
 */
@Serializable
data class RecoveryInfo(
    val id: String,
    val state: String,
    val targetDeviceId: String,
    val sourceDeviceIds: List<String>,
    val expiresAt: Long,
    val batchId: String? = null,
)

/**
 * An enrollment awaiting approval, shown with the person's name and optional kind instead of the
 * person id that EnrollmentCandidate holds.
 */
data class PendingEnrollment(
    val id: String,
    val personName: String,
    val personKind: String?,
    val label: String,
    val deviceClass: String,
    val purpose: String,
    val state: String,
    val signingKeyHash: String,
    val receivingPublicKey: String,
    val expiresAt: Long,
)

/**
 * An enrollment keyed by personId, with the same device, key and expiry fields as
 * PendingEnrollment.
 */
data class EnrollmentCandidate(
    val id: String,
    val personId: String,
    val label: String,
    val deviceClass: String,
    val purpose: String,
    val state: String,
    val signingKeyHash: String,
    val receivingPublicKey: String,
    val expiresAt: Long,
)

/**
 * A delivery batch from an optional source device to a target device, with its item count and a
 * hasMore flag.
 */
data class DeliveryBatchInfo(
    val id: String,
    val state: String,
    val sourceDeviceId: String?,
    val targetDeviceId: String,
    val itemCount: Int,
    val expiresAt: Long,
    val hasMore: Boolean,
)

/**
 * One item of a delivery batch: a share of a document version with its index and role, plus the
 * target device's signing-key hash and receiving public key; sourceDeviceId defaults to null.
 */
@Serializable
data class DeliveryItemInfo(
    val id: String,
    val batchId: String,
    val documentId: String,
    val version: Long,
    val state: String,
    val sourceDeviceId: String? = null,
    val targetDeviceId: String,
    val role: String,
    val shareIndex: Int,
    val targetSigningKeyHash: String,
    val targetReceivingPublicKey: String,
)
