/*
 * Documents of the selected case: publishing a version (content sealed under a fresh key, the key
 * wrapped to one chosen device per recipient in a direct case, or split so that the client and t
 * lawyers are needed in a joint one, all described by an envelope the author's device signs),
 * opening a direct version on a device it was wrapped to, exporting or clearing the opened copy,
 * and inspecting or exporting a version's signature. A publication prepared here stays pending
 * when sending it fails, so a retry sends that same version.
 */
package org.veltetia.core

import java.nio.file.FileAlreadyExistsException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/** What the author signs: the version, its content hash and who holds which key or share. */
@Serializable
data class Envelope(
    val format: String,
    val caseId: String,
    val documentId: String,
    val version: Long,
    val sharingMode: String,
    val threshold: Int,
    val contentSha3: String,
    val contentBytes: Int,
    val authorPersonId: String,
    val authorDeviceId: String,
    val signingKeyHash: String,
    val signatureScheme: Int,
    val recipients: List<EnvelopeRecipient>,
    val createdAt: Long,
)

/** One holder: the whole key (direct, index 0) or the client's part (index 0) or a lawyer's share (1..n). */
@Serializable
data class EnvelopeRecipient(
    val personId: String,
    val deviceId: String,
    val role: String,
    val shareIndex: Int,
    val commitment: String,
    val wrappedSha3: String,
)

/**
 * One key or share sealed to [deviceId]'s receiving key, as three base64 fields: the ephemeral
 * X25519 public key, the GCM nonce and the ciphertext. The envelope's wrappedSha3 is the hash of
 * the three decoded fields.
 */
@Serializable
data class WrappedKey(val deviceId: String, val ephemeral: String, val nonce: String, val sealed: String)

/**
 * The body that publish posts. [envelope] and [signature] carry the exact signed bytes in base64.
 * [keys] holds one WrappedKey per holding, in the same order as the envelope's recipients.
 * [rotationRequestId] is whatever prepare received as rotation, and is null for an ordinary
 * upload.
 */
@Serializable
data class UploadRequest(
    val documentId: String,
    val version: Long,
    val envelope: String,
    val signature: String,
    val content: String,
    val keys: List<WrappedKey>,
    val rotationRequestId: String? = null,
)

/**
 * [currentVersion] is the number uploadFile increments to number a replacement, and
 * [ownerPersonId] decides who may publish one.
 */
@Serializable
data class DocumentReply(val id: String, val caseId: String, val currentVersion: Long, val ownerPersonId: String)

/**
 * Both fields are base64. verifiedVersion decodes the envelope from them and checks that it names
 * the document and version that were asked for.
 */
@Serializable
data class VersionReply(val documentId: String, val version: Long, val envelope: String, val signature: String)

/**
 * The sealed content in base64, with the 12-byte nonce first, as DocumentCrypto.seal produced it.
 */
@Serializable
data class ContentReply(val content: String)

/** The sidecar exported beside an envelope: enough to check its signature without the app. */
@Serializable
data class SignatureSidecar(
    val format: String,
    val envelopeFile: String,
    val documentId: String,
    val version: Long,
    val envelopeSha3: String,
    val envelopeBytes: Int,
    val algorithm: String,
    val authorDeviceId: String,
    val signerKeyId: String,
    val signature: String,
    val signingCertificate: String,
)

/** A version whose envelope signature was checked against its author's certificate. */
internal class VerifiedVersion(val envelope: Envelope, val bytes: ByteArray, val signature: ByteArray, val authorCertificate: ByteArray) {
    // Hex SHA3-256 of the signed envelope bytes, computed again on every read; the signature view
    // and the sidecar both show it.
    val sha3: String get() = Encoding.hex(sha3(bytes))
}

/** Where a key or share of a version goes: the holder's device and the material. */
internal class Holding(val personId: String, val deviceId: String, val role: String, val shareIndex: Int, val material: ByteArray)

/**
 * Holds one session's document work. The lock hook registered in init clears every field below.
 */
internal class Documents(private val c: SessionController) {
    /**
     * A prepared upload together with its case id, so a retry posts the same signed request to the
     * same case even if another case is selected by then.
     */
    private class Pending(val caseId: String, val request: UploadRequest)

    /**
     * Set before the first send and cleared only after the office accepts it; while it is set,
     * retryUpload can send it again.
     */
    @Volatile private var pending: Pending? = null
    /**
     * The decrypted file. wipeOpened zeroes its bytes before the reference is replaced or dropped.
     */
    @Volatile private var opened: PlainFile? = null
    /**
     * The last version whose signature was checked; exportSignature writes only this one.
     */
    @Volatile private var inspected: VerifiedVersion? = null
    /**
     * The verified envelope of the file in [opened]; it is set and cleared together with [opened].
     */
    @Volatile private var openedEnvelope: VerifiedVersion? = null

    init {
        // On lock, the plaintext is wiped and the pending upload and the inspected signature are
        // forgotten, so nothing decrypted or prepared outlives the session.
        c.onLock { wipeOpened(); pending = null; inspected = null }
    }

    /** Loads the documents of the selected case into the document view. */
    suspend fun loadList(caseId: String) {
        val documents = c.office.list<DocumentReply>("/cases/$caseId/documents")
            .map { DocumentItem(it.id, it.caseId, it.currentVersion, it.ownerPersonId) }
        // The list is applied only while the same case is still selected, so a late reply for a
        // case the user has left cannot overwrite the current list.
        c.documentState.update { view -> if (view.selectedCase?.id == caseId) view.copy(documents = documents) else view }
    }

    /** Signs, encrypts and publishes; throws on failure (the screen shows one message). */
    suspend fun uploadFile(
        fileName: String,
        mimeClaim: String,
        content: ByteArray,
        recipients: Map<String, String>,
        replacesDocumentId: String?,
        confirmedSharingMode: String?,
    ) = withContext(Dispatchers.IO) {
        // The view is read once, so the case and the documents come from a single snapshot.
        val view = c.documentState.value
        val case = view.selectedCase ?: throw ClientProblem("Elija un expediente.")
        if (case.archived) throw ClientProblem("El expediente está archivado: solo se puede leer.")
        // A direct case gives the whole key to each chosen device, so the caller must pass
        // "direct" back as confirmation. A joint case needs no confirmation.
        if (case.sharingMode == "direct" && confirmedSharingMode != "direct") throw ClientProblem("Confirme el modo directo antes de publicar.")
        val file = FileContent.validate(fileName, content)
        // The claimed type must equal the type FileContent.validate derives from the bytes;
        // otherwise nothing is prepared.
        if (file.mime != mimeClaim) throw ClientProblem("El tipo del archivo no coincide con su contenido.")
        // A new document gets a random 16-byte hex id and version 1. A replacement keeps its id
        // and takes the next version: currentVersion 3 publishes version 4.
        val (documentId, version) = if (replacesDocumentId == null) {
            Encoding.hex(Encoding.random(16)) to 1L
        } else {
            val current = view.documents.firstOrNull { it.id == replacesDocumentId } ?: throw ClientProblem("Documento desconocido.")
            if (current.ownerPersonId != c.config.personId) throw ClientProblem("Solo el propietario publica nuevas versiones.")
            current.id to current.currentVersion + 1
        }
        // prepare runs before anything is stored, so if it throws, no pending upload is left
        // behind. The name and type come from the validated file.
        val request = prepare(case, documentId, version, PlainFile(file.name, file.mime, content), recipients)
        // Stored before sending, so a failed post leaves this exact request for retryUpload. A new
        // upload overwrites any earlier pending one.
        pending = Pending(case.id, request)
        c.documentState.update { it.copy(uploadPending = true) }
        // If publish throws, uploadPending stays true and the exception reaches the caller.
        publish()
    }

    /**
     * Sends the stored request unchanged: the same version, key and signature. Nothing is prepared
     * again.
     */
    suspend fun retryUpload() = c.act(c::sayDocuments) { publish() }

    /** "Abrir": a direct version opens here at once; a joint one asks the other holders first. */
    suspend fun openDocument(document: DocumentItem) = c.act(c::sayDocuments) {
        // Only the current version is opened, and its envelope is verified before any key is
        // fetched.
        val verified = verifiedVersion(document.id, document.currentVersion)
        if (verified.envelope.sharingMode != "direct") {
            c.openings.requestAccess(document.id, document.currentVersion)
            return@act
        }
        // own.material is zeroed after decrypting, whether or not decryption succeeded; only the
        // plaintext is kept, in [opened].
        val own = ownHolding(verified)
        try {
            show(decrypt(verified, own.material), verified, "open")
        } finally {
            own.material.fill(0)
        }
    }

    suspend fun exportOpenedFile(write: (name: String, mime: String, bytes: ByteArray) -> Unit) = c.act(c::sayDocuments) {
        // write receives a copy that is zeroed as soon as write returns or throws, so the caller
        // must finish with the bytes inside write.
        val file = opened ?: throw ClientProblem("No hay ningún archivo abierto.")
        val copy = file.bytes.copyOf()
        try {
            write(file.name, file.mime, copy)
        } catch (occupied: FileAlreadyExistsException) {
            throw ClientProblem("Ya existe un archivo con ese nombre. Elija otro.")
        } finally {
            copy.fill(0)
        }
        c.sayDocuments("Copia descifrada exportada a un archivo nuevo.")
    }

    suspend fun clearOpenedFile() = c.act(c::sayDocuments) {
        // Zeroes the plaintext and clears the opened panel; this is the same step the lock hook
        // performs.
        wipeOpened()
        c.sayDocuments("Apertura cerrada y secretos borrados.")
    }

    /** "Descarga técnica": the version's envelope signature, checked and described. */
    suspend fun inspectSignature(documentId: String, version: Long) = c.act(c::sayDocuments) {
        // [inspected] is set only after verification succeeds, so exportSignature never writes an
        // unchecked version.
        val verified = verifiedVersion(documentId, version)
        inspected = verified
        val envelope = verified.envelope
        c.documentState.update {
            it.copy(
                signature = VersionSignatureInfo(
                    documentId, version, envelope.signatureScheme, envelope.authorDeviceId, envelope.signingKeyHash,
                    verified.sha3, verified.bytes.size, Encoding.base64(verified.signature),
                ),
            )
        }
    }

    suspend fun exportSignature(name: String, write: (envelope: ByteArray, signature: ByteArray) -> Unit) = c.act(c::sayDocuments) {
        val verified = inspected ?: throw ClientProblem("Primero consulte la firma de una versión.")
        // The envelope is written as a copy of the exact signed bytes, next to a sidecar that
        // names [name] as its file.
        write(verified.bytes.copyOf(), sidecar(verified, name))
        c.sayDocuments("Sobre y firma exportados.")
    }

    /** The .sig.json of [verified], naming the envelope file it sits beside. */
    internal fun sidecar(verified: VerifiedVersion, envelopeFile: String): ByteArray {
        val envelope = verified.envelope
        // Scheme 2 is labelled as RSA-PSS and any other scheme value as Ed25519. signerKeyId is
        // the envelope's signingKeyHash, which verifiedVersion already matched against the
        // certificate's key.
        val sidecar = SignatureSidecar(
            "SDOC-SIG/1", envelopeFile, envelope.documentId, envelope.version, verified.sha3, verified.bytes.size,
            if (envelope.signatureScheme == 2) "RSASSA-PSS SHA-256 MGF1-SHA-256 salt 32" else "Ed25519",
            envelope.authorDeviceId, envelope.signingKeyHash, Encoding.base64(verified.signature),
            Encoding.base64(verified.authorCertificate),
        )
        return OfficeProtocol.json.encodeToString(SignatureSidecar.serializer(), sidecar).toByteArray()
    }

    suspend fun clearSignature() {
        // Forgets the inspected version, so a later exportSignature fails until a signature is
        // checked again.
        inspected = null
        c.documentState.update { it.copy(signature = null) }
    }

    /**
     * Seals [file] under a fresh key, hands the key out as the case's mode asks (one chosen device
     * per participant person), and signs the envelope that describes it.
     */
    internal fun prepare(case: CaseItem, documentId: String, version: Long, file: PlainFile, recipients: Map<String, String>, rotation: String? = null): UploadRequest {
        // Participants are the client followed by the lawyers. recipients must name exactly these
        // people, with one device each, no more and no fewer.
        val participants = listOf(case.clientPersonId) + case.lawyerPersonIds
        if (recipients.keys != participants.toSet()) throw ClientProblem("Elija un equipo para cada persona del expediente.")
        // The CRL is refreshed before certificates are checked, so a device revoked since the last
        // refresh is refused.
        c.refreshCrl()
        // Each chosen device's receiving certificate must be valid for that device and person. Its
        // raw X25519 key is the last 32 bytes of the SPKI.
        val receiving = recipients.mapValues { (personId, deviceId) ->
            c.trust.requireValid(Encoding.base64(c.office.caGet<CertificatesReply>("/devices/$deviceId").receiving), deviceId, personId)
                .certificate.publicKey.encoded.let(::x25519Raw)
        }
        val key = Encoding.random(32)
        val holdings = holdings(case, documentId, version, key, recipients)
        // The finally zeroes the key and every holding's material whether prepare returns or
        // throws; the request itself carries only sealed and wrapped forms.
        try {
            // The content is sealed once under the key. The trace records hashes and sizes only
            // and never the key.
            val sealed = c.trace.measure(
                TraceFlow.PUBLICAR, "Cifrar el contenido", "AES-256-GCM", "NIST SP 800-38D",
                { sealed: ByteArray ->
                    listOf(
                        TraceField.Hidden("Clave del documento", 32),
                        TraceField.Text("Contenido", "${file.name} · ${file.mime} · ${TraceFormat.size(file.bytes.size)}"),
                        TraceField.Digest("Contenido cifrado", "SHA3-256", sha3(sealed)),
                    )
                },
            ) { DocumentCrypto.seal(key, file.name, file.mime, file.bytes) }
            val wrapped = c.trace.measure(
                TraceFlow.PUBLICAR, "Repartir la clave",
                if (case.sharingMode == "direct") "X25519 · HKDF-SHA256 · AES-256-GCM" else "Shamir t-de-n GF(256) · X25519 · HKDF-SHA256 · AES-256-GCM",
                "RFC 7748 · RFC 5869 · NIST SP 800-38D",
                { keys: List<WrappedKey> ->
                    listOf(TraceField.Text("Modo", if (case.sharingMode == "direct") "directo: clave completa" else "conjunto: cliente + ${case.threshold} de ${case.lawyerPersonIds.size} abogados")) +
                        keys.map { TraceField.Digest("Envuelta para ${it.deviceId.take(8)}", "SHA3-256", Encoding.hex(DocumentCrypto.wrappedHash(it), 32)) }
                },
            ) {
                // Each holding is wrapped to its person's key. The context names the document,
                // version, role, index and device, and it is both the HKDF info and the GCM AAD,
                // so a wrapped key presented at another place fails to open.
                holdings.map {
                    DocumentCrypto.wrap(it.material, receiving.getValue(it.personId), it.deviceId, DocumentCrypto.context(documentId, version, it.role, it.shareIndex, it.deviceId))
                }
            }
            // threshold is 1 for a direct case. contentSha3 hashes the sealed bytes, so content
            // can be checked before it is decrypted. The recipients list pairs holdings with
            // wrapped keys by position through zip.
            val envelope = Envelope(
                "SDOC-ENVELOPE/1", case.id, documentId, version, case.sharingMode,
                if (case.sharingMode == "direct") 1 else case.threshold, Encoding.hex(sha3(sealed)), sealed.size,
                c.config.personId, c.config.deviceId, c.keys.signingKeyHash, c.config.signatureScheme,
                holdings.zip(wrapped).map { (holding, key) ->
                    EnvelopeRecipient(
                        holding.personId, holding.deviceId, holding.role, holding.shareIndex,
                        DocumentCrypto.commitment(documentId, version, holding.role, holding.shareIndex, holding.material),
                        DocumentCrypto.wrappedHash(key),
                    )
                },
                System.currentTimeMillis() / 1000,
            )
            // The signature covers these exact JSON bytes. They travel as base64 and are never
            // encoded again, because verification runs on the decoded bytes.
            val bytes = OfficeProtocol.json.encodeToString(Envelope.serializer(), envelope).toByteArray()
            val signature = c.signTraced(TraceFlow.PUBLICAR, "Firmar el sobre", bytes)
            return UploadRequest(documentId, version, Encoding.base64(bytes), Encoding.base64(signature), Encoding.base64(sealed), wrapped, rotation)
        } finally {
            key.fill(0)
            holdings.forEach { it.material.fill(0) }
        }
    }

    /** Direct: the whole key to each chosen device. Joint: the client's part and t-of-n lawyer shares. */
    private fun holdings(case: CaseItem, documentId: String, version: Long, key: ByteArray, recipients: Map<String, String>): List<Holding> {
        if (case.sharingMode == "direct") {
            // Each recipient gets its own copy of the full key at index 0, with role "client" for
            // the client person and "lawyer" for everyone else.
            return recipients.map { (personId, deviceId) ->
                Holding(personId, deviceId, if (personId == case.clientPersonId) "client" else "lawyer", 0, key.copyOf())
            }
        }
        // Joint: key = clientPart XOR lawyersPart. The client holds clientPart, and lawyersPart is
        // split t-of-n among the lawyers, so opening needs the client plus t lawyers. With 2 of 3,
        // the shares are at x = 1, 2, 3, and any two rebuild lawyersPart.
        val clientPart = Encoding.random(32)
        val lawyersPart = DocumentCrypto.xor(key, clientPart)
        val shares = DocumentCrypto.split(lawyersPart, case.threshold, case.lawyerPersonIds.size)
        // The unsplit lawyers' part is zeroed as soon as the shares exist; the shares themselves
        // are zeroed by prepare's finally.
        lawyersPart.fill(0)
        // The lawyer at position i in lawyerPersonIds gets share index i+1, which is the x at
        // which split evaluated that share.
        return listOf(Holding(case.clientPersonId, recipients.getValue(case.clientPersonId), "client", 0, clientPart)) +
            case.lawyerPersonIds.mapIndexed { index, personId -> Holding(personId, recipients.getValue(personId), "lawyer", index + 1, shares[index]) }
    }

    /** Sends the prepared version; on success it is no longer pending and the list is reloaded. */
    private suspend fun publish() {
        val prepared = pending ?: throw ClientProblem("No hay ninguna publicación pendiente.")
        val reply = c.office.post<UploadRequest, DocumentReply>("/cases/${prepared.caseId}/documents", prepared.request)
        // Cleared only after the office accepts the request; a post that throws leaves both
        // [pending] and uploadPending set for a retry.
        pending = null
        c.documentState.update { it.copy(uploadPending = false) }
        c.sayDocuments("Publicada la versión ${reply.currentVersion} del documento ${reply.id.take(8)}.")
        // Reloads the list of the case the upload belonged to, and loadList applies it only if
        // that case is still selected.
        loadList(prepared.caseId)
    }

    /** Fetches a version and checks its envelope signature against the author's certificate. */
    internal fun verifiedVersion(documentId: String, version: Long): VerifiedVersion {
        val reply = c.office.get<VersionReply>("/documents/$documentId/versions/$version")
        val bytes = Encoding.base64(reply.envelope)
        // Parsed from the exact bytes that were signed.
        val envelope = OfficeProtocol.json.decodeFromString(Envelope.serializer(), bytes.decodeToString())
        // An envelope served for another document or version is refused before any certificate or
        // signature work.
        if (envelope.documentId != documentId || envelope.version != version) throw ClientProblem("El sobre no corresponde a esta versión.")
        c.refreshCrl()
        // The author's signing certificate is fetched by the device id that the envelope itself
        // names, then checked by trust.certificate after a fresh CRL.
        val signing = Encoding.base64(c.office.caGet<CertificatesReply>("/devices/${envelope.authorDeviceId}").signing)
        val author = c.trust.certificate(signing)
        val key = author.certificate.publicKey
        val signature = Encoding.base64(reply.signature)
        // All four conditions must hold: the certificate names the envelope's device and person,
        // its key hashes to signingKeyHash, and the signature verifies over the raw bytes.
        val valid = author.deviceId == envelope.authorDeviceId && author.personId == envelope.authorPersonId &&
            Encoding.hex(sha3(key.encoded)) == envelope.signingKeyHash && OfficeProtocol.verify(key, bytes, signature)
        // The result is traced as done or failed before it is acted on, so a failed check still
        // appears in the trace.
        c.trace.record(
            TraceFlow.ABRIR, "Verificar el sobre firmado", IdentityTrace.scheme(envelope.signatureScheme), "RFC 8032 · RFC 8017 · RFC 5280",
            if (valid) TraceStatus.DONE else TraceStatus.FAILED,
            listOf(
                TraceField.Digest("Sobre", "SHA3-256", sha3(bytes)),
                TraceField.Check("Firma del autor", valid, envelope.authorDeviceId.take(8)),
            ),
        )
        if (!valid) throw ClientProblem("La firma del sobre no es válida: la versión fue alterada.")
        // Keeps the raw certificate bytes, which the sidecar exports so the signature can be
        // checked without the app.
        return VerifiedVersion(envelope, bytes, signature, signing)
    }

    /** This device's own key or share of a version, checked against the envelope. */
    internal fun ownHolding(verified: VerifiedVersion): Holding {
        // If deliveries already hold a share of this version for this device, that holding is
        // returned as is.
        c.deliveries.heldShare(verified)?.let { return it }
        val envelope = verified.envelope
        // The first recipient entry naming this device is used; without one, this device cannot
        // open the version.
        val entry = envelope.recipients.firstOrNull { it.deviceId == c.config.deviceId }
            ?: throw ClientProblem("Este equipo no es destinatario de esta versión.")
        val wrapped = c.office.get<WrappedKey>("/documents/${envelope.documentId}/versions/${envelope.version}/key")
        // The wrapped key the office serves must hash to the envelope's wrappedSha3 before it is
        // unwrapped.
        if (DocumentCrypto.wrappedHash(wrapped) != entry.wrappedSha3) throw ClientProblem("La clave recibida no es la del sobre.")
        val material = c.trace.measure(
            TraceFlow.ABRIR, "Recuperar la clave de este equipo", "X25519 · HKDF-SHA256 · AES-256-GCM", "RFC 7748 · RFC 5869",
            { _: ByteArray -> listOf(TraceField.Hidden("Clave privada de recepción", 32), TraceField.Text("Parte", "${entry.role} · índice ${entry.shareIndex}")) },
        ) { DocumentCrypto.unwrap(c.keys, wrapped, DocumentCrypto.context(envelope.documentId, envelope.version, entry.role, entry.shareIndex, entry.deviceId)) }
        // After unwrapping, the material must match the signed commitment. On a mismatch it is
        // zeroed before the throw.
        if (DocumentCrypto.commitment(envelope.documentId, envelope.version, entry.role, entry.shareIndex, material) != entry.commitment) {
            material.fill(0)
            throw ClientProblem("La clave recibida no coincide con el sobre.")
        }
        // The caller owns the returned material and must zero it.
        return Holding(entry.personId, entry.deviceId, entry.role, entry.shareIndex, material)
    }

    /** Fetches the sealed content, checks it against the envelope and opens it with [key]. */
    internal fun decrypt(verified: VerifiedVersion, key: ByteArray): PlainFile {
        val envelope = verified.envelope
        val sealed = Encoding.base64(c.office.get<ContentReply>("/documents/${envelope.documentId}/versions/${envelope.version}/content").content)
        // The sealed bytes are checked against the signed contentSha3 before decryption, and GCM
        // then authenticates them again under the key.
        if (Encoding.hex(sha3(sealed)) != envelope.contentSha3) throw ClientProblem("El contenido no coincide con el sobre firmado.")
        return c.trace.measure(
            TraceFlow.ABRIR, "Descifrar y autenticar el contenido", "AES-256-GCM", "NIST SP 800-38D",
            { plain: PlainFile -> listOf(TraceField.Check("Etiqueta GCM válida", true, plain.mime), TraceField.Text("Tamaño", TraceFormat.size(plain.bytes.size))) },
        ) { DocumentCrypto.open(key, sealed) }
    }

    /** Puts [file] of [verified] in the opened panel for [intent] ("open" or "rotate"), wiping what was open. */
    internal fun show(file: PlainFile, verified: VerifiedVersion, intent: String) {
        // The previous plaintext is wiped first, so at most one decrypted file is held at a time.
        wipeOpened()
        opened = file
        openedEnvelope = verified
        val envelope = verified.envelope
        // Plain-text files get a preview of at most PREVIEW_CHARS characters; all other types get
        // none.
        val preview = if (file.mime.startsWith("text/plain")) file.bytes.decodeToString().take(PREVIEW_CHARS) else null
        c.documentState.update {
            it.copy(
                opened = OpenedFile(file.name, file.mime, file.bytes.size, preview),
                openedVersion = OpenedVersion(envelope.documentId, envelope.version, intent, envelope.sharingMode),
                canRotateOpened = intent == "rotate",
            )
        }
        // Locale.ROOT keeps the version number format independent of the device's locale.
        c.sayDocuments(String.format(Locale.ROOT, "Abierto %s, versión %d.", file.name, envelope.version))
    }

    /** The plaintext open here, for a rotation. */
    internal fun openedFile(): PlainFile? = opened

    /** The checked envelope of the version open here, whose hash signatures are compared with. */
    internal fun openedEnvelope(): VerifiedVersion? = openedEnvelope

    private fun wipeOpened() {
        // The bytes are zeroed before the reference is dropped. The view then loses the file, its
        // version and the rotation flag.
        opened?.bytes?.fill(0)
        opened = null
        openedEnvelope = null
        c.documentState.update { it.copy(opened = null, openedVersion = null, canRotateOpened = false) }
    }

    private companion object {
        /**
         * The cap on the text preview, counted in characters of the decoded text.
         */
        const val PREVIEW_CHARS = 4_000
    }
}
