/*
 * Signatures section: conformity signatures of a document version. The case's client (role 1) and
 * its responsible lawyer (role 2) each sign, with their device key, the hash of the envelope they
 * opened and authenticated here; the office checks it against the device's certified key and
 * registers it with its own time. Every read checks each signature again against the signer's
 * certificate and the revocation list, compares the signed hash with the envelope open here and
 * with the other signer's, and flags a sharing mode other than the one this device saw. A
 * signature that cannot reach the office is kept in the public state and sent by "Reenviar" or
 * after the next sign-in. The evidence package holds what checks the signatures without the app.
 */
package org.veltetia.core

import java.io.IOException
import java.security.cert.X509CRL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

@Serializable
data class EndorsementForm(val role: String, val envelopeSha3: String, val signature: String)

/** A registered signature: who signed which envelope hash in which role, and when the office took it. */
@Serializable
data class EndorsementRecord(
    val documentId: String,
    val version: Long,
    val role: String,
    val personId: String,
    val deviceId: String,
    val envelopeSha3: String,
    val signature: String,
    val serverTime: Long,
)

@Serializable
data class EndorsementSigner(val personId: String, val displayName: String, val role: String)

@Serializable
data class EndorsementsReply(
    val documentId: String,
    val version: Long,
    val sharingMode: String,
    val signers: List<EndorsementSigner>,
    val endorsements: List<EndorsementRecord>,
)

/** A signature made here that has not reached the office yet. */
@Serializable
data class PendingEndorsement(val documentId: String, val version: Long, val form: EndorsementForm)

/** One signer as the evidence package describes it; the unsigned ones show what is still missing. */
@Serializable
data class EvidenceSignature(
    val role: String,
    val personId: String,
    val displayName: String,
    val signed: Boolean,
    val verified: Boolean,
    val certificateStatus: Int,
    val deviceId: String? = null,
    val envelopeSha3: String? = null,
    val statement: String? = null,
    val signature: String? = null,
    val serverTime: Long? = null,
    val certificateFile: String? = null,
)

/** The bytes a signer signs for its role over one version's envelope hash. */
fun endorsementStatement(documentId: String, version: Long, envelopeSha3: String, role: String): ByteArray =
    OfficeProtocol.statement("endorsement", documentId, version.toString(), envelopeSha3, role)

internal class Endorsements(private val c: SessionController) {
    /** A signer with what the office holds for it and the signing certificate it was checked with. */
    private data class Checked(val signer: EndorsementSigner, val record: EndorsementRecord?, val certificate: ByteArray?, val info: EndorsementSignerInfo)

    private class Snapshot(val status: EndorsementStatus, val checked: List<Checked>, val crl: X509CRL)

    /** The sharing mode first seen for each version, so a later contradiction shows. */
    private val modes = ConcurrentHashMap<String, String>()

    init {
        showPending()
    }

    suspend fun confirmSignature() = c.act(c::sayDocuments) {
        val verified = openHere() ?: throw ClientProblem("Abra la versión en este equipo antes de firmar su conformidad.")
        val (documentId, version) = verified.envelope.documentId to verified.envelope.version
        val role = c.documentState.value.endorsement?.takeIf { it.documentId == documentId && it.version == version && it.canSign }
            ?.signers?.firstOrNull { it.personId == c.config.personId && !it.signed }?.role
            ?: throw ClientProblem("Este equipo no puede firmar esta versión.")
        val signature = c.signTraced(TraceFlow.FIRMA, "Firmar la conformidad", endorsementStatement(documentId, version, verified.sha3, role))
        // Kept before it is sent, so a signature the office never got is not lost.
        val queued = PendingEndorsement(documentId, version, EndorsementForm(role, verified.sha3, Encoding.base64(signature)))
        c.trust.updatePublicState { it.copy(pendingEndorsements = it.pendingEndorsements + queued) }
        showPending()
        if (flush()) {
            check(documentId, version, TraceFlow.FIRMA)
            c.sayDocuments("Firma de conformidad registrada.")
        } else {
            c.documentState.update { view ->
                view.copy(endorsement = view.endorsement?.let { if (it.documentId == documentId && it.version == version) it.copy(canSign = false) else it })
            }
            c.sayDocuments("No se pudo contactar con el despacho: la firma queda pendiente de envío.")
        }
    }

    suspend fun resendEndorsements() = c.act(c::sayDocuments) {
        if (pending().isEmpty()) c.sayDocuments("No hay firmas pendientes de envío.") else resend()
    }

    /** After a sign-in: sends what waits, silently when nothing does. */
    suspend fun retryPending() = c.act(c::sayDocuments) {
        if (pending().isNotEmpty()) resend()
    }

    suspend fun pollEndorsements(documentId: String, version: Long) {
        check(documentId, version, null)
    }

    suspend fun refreshEndorsements(documentId: String, version: Long) = c.act(c::sayDocuments) {
        check(documentId, version, TraceFlow.FIRMA)
    }

    /** The evidence package of the version open here: envelope, sidecar, signatures, certificates, root and CRL. */
    suspend fun exportEvidence(write: (files: Map<String, ByteArray>) -> Unit) = c.act(c::sayDocuments) {
        val verified = openHere() ?: throw ClientProblem("Abra la versión en este equipo para exportar su evidencia.")
        val envelope = verified.envelope
        val snapshot = check(envelope.documentId, envelope.version, TraceFlow.EVIDENCIA)
        val files = c.trace.measure(
            TraceFlow.EVIDENCIA, "Reunir el paquete de evidencia", "SHA3-256 · X.509 · CRL", "FIPS 202 · RFC 5280",
            { files: Map<String, ByteArray> -> files.map { (name, bytes) -> TraceField.Digest(name, "SHA3-256", sha3(bytes)) } },
        ) {
            val files = linkedMapOf(
                "sobre.json" to verified.bytes.copyOf(),
                "sobre.json.sig.json" to c.documentDesk.sidecar(verified, "sobre.json"),
                "autor-${envelope.authorDeviceId}.cer" to verified.authorCertificate,
                "raiz.cer" to Encoding.base64(c.config.rootDer),
                "revocaciones.crl" to snapshot.crl.encoded,
            )
            val signatures = snapshot.checked.map { (signer, record, certificate, info) ->
                val certificateFile = certificate?.let { "firma-${record!!.deviceId}.cer".also { name -> files[name] = it } }
                EvidenceSignature(
                    signer.role, signer.personId, signer.displayName, info.signed, info.verified, info.certificateStatus,
                    record?.deviceId, record?.envelopeSha3,
                    record?.let { endorsementStatement(envelope.documentId, envelope.version, it.envelopeSha3, it.role).decodeToString() },
                    record?.signature, record?.serverTime, certificateFile,
                )
            }
            files["firmas.json"] = OfficeProtocol.json.encodeToString(ListSerializer(EvidenceSignature.serializer()), signatures).toByteArray()
            files
        }
        write(files)
        c.sayDocuments("Evidencia exportada: ${files.size} archivos.")
    }

    /** The checked envelope of the version open here to read ("open"), if any. */
    private fun openHere(): VerifiedVersion? {
        val opened = c.documentState.value.openedVersion ?: return null
        return c.documentDesk.openedEnvelope()?.takeIf {
            opened.intent == "open" && it.envelope.documentId == opened.documentId && it.envelope.version == opened.version
        }
    }

    private fun pending(): List<PendingEndorsement> = c.trust.publicState.pendingEndorsements

    private fun showPending() = c.documentState.update { it.copy(pendingEndorsements = pending().size) }

    private fun resend() {
        if (!flush()) {
            c.sayDocuments("No se pudo contactar con el despacho: ${pending().size} firmas siguen pendientes.")
            return
        }
        c.documentState.value.endorsement?.let { check(it.documentId, it.version, TraceFlow.FIRMA) }
        c.sayDocuments("Firmas pendientes enviadas al despacho.")
    }

    /**
     * Sends the queued signatures in order; false when the office cannot be reached (they stay
     * queued). One the office refuses will never pass: it leaves the queue and its refusal is shown.
     */
    private fun flush(): Boolean {
        for (queued in pending()) {
            try {
                c.office.post<EndorsementForm, EndorsementRecord>(path(queued.documentId, queued.version), queued.form)
            } catch (failure: Exception) {
                val unreachable = failure is IOException || failure is SessionExpiredException || (failure is HttpFailure && failure.status == 401)
                if (unreachable) return false
                drop(queued)
                throw failure
            }
            drop(queued)
        }
        return true
    }

    private fun drop(queued: PendingEndorsement) {
        c.trust.updatePublicState { it.copy(pendingEndorsements = it.pendingEndorsements - queued) }
        showPending()
    }

    private fun path(documentId: String, version: Long) = "/documents/$documentId/versions/$version/endorsements"

    /** Reads the version's signatures, checks each one and shows the result; [flow] records the check. */
    private fun check(documentId: String, version: Long, flow: TraceFlow?): Snapshot {
        val reply = c.office.get<EndorsementsReply>(path(documentId, version))
        if (reply.documentId != documentId || reply.version != version) throw ClientProblem("El despacho respondió con las firmas de otra versión.")
        val crl = c.refreshCrl()
        val local = c.documentDesk.openedEnvelope()?.takeIf { it.envelope.documentId == documentId && it.envelope.version == version }
        val checked = reply.signers.map { signer ->
            checkSigner(documentId, version, signer, reply.endorsements.firstOrNull { it.role == signer.role }, local)
        }
        val signers = checked.map { it.info }
        val valid = checked.filter { it.info.verified }
        val divergence = valid.map { it.record!!.envelopeSha3 }.distinct().size > 1
        val seen = modes.getOrPut("$documentId/$version") { local?.envelope?.sharingMode ?: reply.sharingMode }
        val modeMismatch = reply.sharingMode != seen || (local != null && local.envelope.sharingMode != reply.sharingMode)
        val opened = c.documentState.value.openedVersion
        val mine = signers.firstOrNull { it.personId == c.config.personId }
        val queued = pending().any { it.documentId == documentId && it.version == version && it.form.role == mine?.role }
        val canSign = mine != null && !mine.signed && !queued && local != null && opened != null &&
            opened.intent == "open" && opened.documentId == documentId && opened.version == version
        val problems = buildList {
            checked.filter { it.record != null && !it.info.verified }.forEach { add("La firma de ${it.signer.displayName} no se pudo verificar con su certificado.") }
            if (divergence) add("Los firmantes firmaron contenidos distintos.")
            else valid.filter { it.info.matchesLocal == false }.forEach { add("${it.signer.displayName} firmó un contenido distinto del abierto aquí.") }
            if (modeMismatch) add("El modo de reparto no es el que este equipo vio para esta versión.")
        }
        val notices = valid.mapNotNull {
            when (it.info.certificateStatus) {
                2 -> "El certificado con que firmó ${it.signer.displayName} está revocado."
                3 -> "El certificado con que firmó ${it.signer.displayName} ha vencido."
                else -> null
            }
        }
        val complete = signers.isNotEmpty() && signers.all { it.signed && it.verified } && !divergence
        val status = EndorsementStatus(
            documentId, version, reply.sharingMode, signers, complete, canSign, divergence, modeMismatch,
            notices.joinToString(" ").ifEmpty { null }, problems.joinToString(" ").ifEmpty { null },
        )
        flow?.let { traced ->
            c.trace.record(
                traced, "Verificar las firmas de conformidad", "Ed25519 / RSA-PSS · X.509 · CRL", "RFC 8032 · RFC 8017 · RFC 5280",
                when { problems.isNotEmpty() -> TraceStatus.FAILED; !complete -> TraceStatus.WAITING; else -> TraceStatus.DONE },
                checked.map { (signer, record, _, info) ->
                    TraceField.Check("Firma de ${signer.displayName}", info.verified, record?.envelopeSha3?.take(16) ?: "pendiente")
                },
            )
        }
        c.documentState.update { it.copy(endorsement = status) }
        return Snapshot(status, checked, crl)
    }

    /** A signature is verified when the certificate the root issued to its device checks it, for this version and role. */
    private fun checkSigner(documentId: String, version: Long, signer: EndorsementSigner, record: EndorsementRecord?, local: VerifiedVersion?): Checked {
        if (record == null) {
            return Checked(signer, null, null, EndorsementSignerInfo(signer.personId, signer.displayName, signer.role, false, false, null, 0, null))
        }
        val der = try {
            Encoding.base64(c.office.caGet<CertificatesReply>("/devices/${record.deviceId}").signing)
        } catch (unknown: HttpFailure) {
            null
        }
        val device = der?.let { runCatching { c.trust.certificate(it) }.getOrNull() }
        val signature = runCatching { Encoding.base64(record.signature) }.getOrNull()
        val verified = device != null && signature != null && device.deviceId == record.deviceId &&
            device.personId == signer.personId && record.personId == signer.personId &&
            OfficeProtocol.verify(device.certificate.publicKey, endorsementStatement(documentId, version, record.envelopeSha3, signer.role), signature)
        val info = EndorsementSignerInfo(
            signer.personId, signer.displayName, signer.role, true, verified,
            local?.let { it.sha3 == record.envelopeSha3 }, device?.let { c.trust.status(it.certificate) } ?: 0, record.serverTime,
        )
        return Checked(signer, record, der, info)
    }
}
