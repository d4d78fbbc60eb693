package org.veltetia.core

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.ServerSocket
import java.nio.file.Files
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.veltetia.desktop.EvidenceFiles
import org.veltetia.stub.Device
import org.veltetia.stub.Version

class EndorsementTest {
    /**
     * recipients has the same two entries that parties() used for the upload, so a version
     * prepared with it targets the same devices.
     */
    private class Parties(val admin: SessionController, val client: SessionController, val case: CaseItem, val document: DocumentItem) {
        val recipients = listOf(admin, client).associate { it.config.personId to it.config.deviceId }

        /** Opens the version on [device], reads its signatures and signs them there. */
        suspend fun sign(device: SessionController) {
            device.openDocument(document)
            device.refreshEndorsements(document.id, 1)
            device.confirmSignature()
        }

        /**
         * Throws IllegalStateException through checkNotNull if no endorsement status has been
         * loaded on that device.
         */
        fun status(device: SessionController) = checkNotNull(device.documents.value.endorsement)
    }

    /** A direct case whose responsible lawyer is the administrator, with version 1 of one document. */
    private fun parties(office: OfficeFixture): Parties {
        val admin = office.admin()
        val client = office.approved(admin, office.person(admin, "Clienta", "client"), "initial")
        // Threshold 1 and mode "direct". The member list holds only the administrator, who is also
        // the author of version 1.
        val draft = CaseDraft("EXP-1", client.config.personId, listOf(admin.config.personId), admin.config.personId, 1, "direct")
        val case = office.case(admin, draft, admin, client)
        val recipients = listOf(admin, client).associate { it.config.personId to it.config.deviceId }
        runBlocking { admin.uploadFile("acta.txt", "text/plain; charset=utf-8", "Acta\n".toByteArray(), recipients, null, "direct") }
        return Parties(admin, client, case, admin.documents.value.documents.single())
    }

    /** Runs [block] while every connection goes to a port where nothing listens. */
    private fun offline(block: suspend () -> Unit) {
        // Port 0 picks a free loopback port. Closing the socket at once leaves nothing listening
        // there, so connections sent through the proxy are refused.
        val dead = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val normal = ProxySelector.getDefault()
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress(InetAddress.getLoopbackAddress(), dead)))
        // finally restores the previous selector even if block throws, so later tests in the same
        // JVM connect normally.
        try { runBlocking { block() } } finally { ProxySelector.setDefault(normal) }
    }

    @Test
    fun aSignatureShowsSignedVerifiedAndMatchingOnBothDesktops(): Unit = OfficeFixture().use { office ->
        val p = parties(office)
        runBlocking {
            p.client.openDocument(p.document)
            p.client.refreshEndorsements(p.document.id, 1)
            val before = p.status(p.client)
            // Two signer rows in role order 1 then 2, neither signed, and the client may sign.
            assertEquals(listOf(EndorsementRoles.name(1), EndorsementRoles.name(2)), before.signers.map { it.role })
            assertTrue(before.canSign && before.signers.none { it.signed })
            p.client.confirmSignature()
            assertEquals("Firma de conformidad registrada.", p.client.documents.value.message)
            // signers[0] is the client's row. After signing it is signed, verified against the
            // certificate, and matches the local copy on this device.
            val mine = p.status(p.client).signers[0]
            assertEquals(listOf(true, true, true), listOf(mine.signed, mine.verified, mine.matchesLocal))
            assertNotNull(mine.serverTime)
            // Once the device has signed, canSign turns false.
            assertFalse(p.status(p.client).canSign)

            // The administrator has not opened the version on this device, and its view shows
            // matchesLocal as null for the client's signature.
            p.admin.pollEndorsements(p.document.id, 1)
            val seen = p.status(p.admin).signers
            assertEquals(listOf(true, true, null), seen[0].let { listOf(it.signed, it.verified, it.matchesLocal) })
            // Both devices report the same serverTime, so it comes from the office record and not
            // from either device's clock.
            assertEquals(mine.serverTime, seen[0].serverTime)
            assertFalse(seen[1].signed || p.status(p.admin).completeVerified || p.status(p.admin).canSign)
        }
    }

    @Test
    fun bothSignaturesMakeTheVersionCompleteAndVerified(): Unit = OfficeFixture().use { office ->
        val p = parties(office)
        runBlocking {
            p.sign(p.client)
            p.sign(p.admin)
            // The client polls after the administrator signs so that both devices hold both
            // signatures. Each then reports a complete, verified version with no divergence, mode
            // mismatch, problem or certificate notice.
            p.client.pollEndorsements(p.document.id, 1)
            listOf(p.admin, p.client).map(p::status).forEach {
                assertTrue(it.completeVerified && !it.divergence && !it.modeMismatch)
                assertEquals(null to null, it.problem to it.certificateNotice)
            }
        }
    }

    @Test
    fun divergentHashesAndALaterRevokedSignerRaiseTheirAlarms(): Unit = OfficeFixture().use { office ->
        val p = parties(office)
        runBlocking {
            p.sign(p.client)
            // The office swaps version 1 for another one the author signed: the lawyer signs what it now serves.
            val other = p.admin.documentDesk.prepare(p.case, p.document.id, 1, PlainFile("acta.txt", "text/plain; charset=utf-8", "Otra\n".toByteArray()), p.recipients)
            // The envelope is base64-decoded once. The raw bytes are stored alongside the parsed
            // form, so the author's signature over them still checks.
            val bytes = Encoding.base64(other.envelope)
            synchronized(office.standIn.office) {
                office.standIn.office.documents.stored.getValue(p.document.id).versions[0] = Version(
                    OfficeProtocol.json.decodeFromString(Envelope.serializer(), bytes.decodeToString()), bytes,
                    Encoding.base64(other.signature), Encoding.base64(other.content), other.keys.associateBy { it.deviceId },
                )
            }
            // The administrator opens and signs the swapped version. The client had signed the
            // earlier one, so its row no longer matches locally and the version is divergent and
            // not complete.
            p.sign(p.admin)
            val diverged = p.status(p.admin)
            assertTrue(diverged.divergence && !diverged.completeVerified)
            assertEquals(listOf(false, true), diverged.signers.map { it.matchesLocal })

            // After revocation the client's old signature still verifies. The certificate status
            // becomes 2 and the revoked notice names the signer.
            p.admin.revokeDevice(p.client.config.deviceId, "lost")
            p.admin.refreshEndorsements(p.document.id, 1)
            val client = p.status(p.admin).signers[0]
            assertEquals(listOf(true, 2), listOf(client.verified, client.certificateStatus))
            assertEquals("El certificado con que firmó Clienta está revocado.", p.status(p.admin).certificateNotice)
        }
    }

    @Test
    fun aSignatureThatCannotReachTheOfficeWaitsForResendOrTheNextSignIn(): Unit = OfficeFixture().use { office ->
        val p = parties(office)
        runBlocking {
            p.client.openDocument(p.document)
            p.client.refreshEndorsements(p.document.id, 1)
        }
        // Confirming while offline does not throw. The signature is queued, canSign turns false,
        // and the queue appears in the last state the fixture recorded for the client device.
        offline { p.client.confirmSignature() }
        val client = p.client.documents.value
        assertEquals("No se pudo contactar con el despacho: la firma queda pendiente de envío.", client.message)
        assertEquals(1, client.pendingEndorsements)
        assertFalse(p.status(p.client).canSign)
        assertEquals(1, office.saved.getValue(p.client.config.deviceId).last().pendingEndorsements.size)
        runBlocking {
            // Back online, resending empties the queue and the client's row verifies.
            p.client.resendEndorsements()
            assertEquals(0, p.client.documents.value.pendingEndorsements)
            assertTrue(p.status(p.client).signers[0].verified)

            p.admin.openDocument(p.document)
            p.admin.refreshEndorsements(p.document.id, 1)
            // Signing after logout queues the signature instead of throwing.
            // retryPendingEndorsements after login sends it, and with both signatures in place the
            // version becomes complete and verified.
            p.admin.logout()
            p.admin.confirmSignature()
            assertEquals(1, p.admin.documents.value.pendingEndorsements)
            p.admin.login()
            retryPendingEndorsements(p.admin)
            assertEquals(0, p.admin.documents.value.pendingEndorsements)
            assertTrue(p.status(p.admin).completeVerified)
        }
    }

    @Test
    fun theEvidencePackageChecksTheSignaturesWithoutTheAppAndAnOccupiedFolderIsRefused(): Unit = OfficeFixture().use { office ->
        val p = parties(office)
        // Only the path is chosen here. The folder is created by the first export, which is why
        // the second export into it is refused.
        val folder = Files.createTempDirectory("evidencia").resolve("evidencia-${p.document.id.take(8)}-v1")
        runBlocking {
            p.sign(p.client)
            p.client.exportEndorsementEvidence { EvidenceFiles.writeDirectory(folder, it) }
        }
        val names = Files.list(folder).use { files -> files.map { it.fileName.toString() }.toList().toSet() }
        // Seven files are expected. The author certificate is keyed by the administrator's device
        // and one signer certificate by the client's device, since only the client has signed.
        assertEquals(
            setOf("sobre.json", "sobre.json.sig.json", "firmas.json", "raiz.cer", "revocaciones.crl", "autor-${p.admin.config.deviceId}.cer", "firma-${p.client.config.deviceId}.cer"),
            names,
        )
        val factory = CertificateFactory.getInstance("X.509")
        val root = Files.newInputStream(folder.resolve("raiz.cer")).use(factory::generateCertificate)
        (Files.newInputStream(folder.resolve("revocaciones.crl")).use(factory::generateCRL) as X509CRL).verify(root.publicKey)
        val signatures = OfficeProtocol.json.decodeFromString(ListSerializer(EvidenceSignature.serializer()), Files.readString(folder.resolve("firmas.json")))
        assertEquals(listOf(true, false), signatures.map { it.signed })
        val signed = signatures[0]
        val certificate = Files.newInputStream(folder.resolve(signed.certificateFile!!)).use(factory::generateCertificate).also { it.verify(root.publicKey) }
        // The signer's certificate must chain to the root and verify the signed statement. The
        // entry's envelopeSha3 must equal the SHA-3 of sobre.json as written.
        assertTrue(OfficeProtocol.verify(certificate.publicKey, signed.statement!!.toByteArray(), Encoding.base64(signed.signature!!)))
        assertEquals(Encoding.hex(sha3(Files.readAllBytes(folder.resolve("sobre.json")))), signed.envelopeSha3)

        // A second export into the same folder is refused with a message naming it, and no
        // exception escapes.
        runBlocking { p.client.exportEndorsementEvidence { EvidenceFiles.writeDirectory(folder, it) } }
        assertEquals("Ya existe ${folder.fileName} en esa carpeta. Elija otra.", p.client.documents.value.message)
    }

    @Test
    fun aSignatureTheSignersCertificateDoesNotCheckOrAnExpiredCertificateIsFlagged(): Unit = OfficeFixture().use { office ->
        val p = parties(office)
        // A second device of the client's person, used below to claim authorship of the client's
        // signature.
        val other = office.approved(p.admin, p.client.config.personId, "link")
        runBlocking { p.sign(p.client) }
        val registered = office.standIn.office.endorsements.stored
        val original = registered.single()
        // The office claims another device of the same person made it.
        synchronized(office.standIn.office) { registered[0] = original.copy(deviceId = other.config.deviceId) }
        // The row stays signed but fails verification with that other device's certificate, and
        // the problem message names the signer.
        runBlocking { p.admin.refreshEndorsements(p.document.id, 1) }
        val forged = p.status(p.admin)
        assertEquals(listOf(true, false), forged.signers[0].let { listOf(it.signed, it.verified) })
        assertEquals("La firma de Clienta no se pudo verificar con su certificado.", forged.problem)
        assertFalse(forged.completeVerified)

        // Restores the real record, then rebuilds the client's device entry. Every field is copied
        // except the one after replaces, which takes a signing certificate issued with days = -1.
        synchronized(office.standIn.office) {
            registered[0] = original
            val devices = office.standIn.office.registry.devices
            val d = devices.getValue(p.client.config.deviceId)
            val expired = office.standIn.office.authority.issue(d.signingSpki, d.personId, d.id, signing = true, days = -1)
            devices[d.id] = Device(d.id, d.personId, d.label, d.deviceClass, d.signingSpki, d.receivingSpki, d.purpose, d.replaces, expired, d.receiving, d.state, d.backupVerified)
        }
        runBlocking { p.admin.refreshEndorsements(p.document.id, 1) }
        val client = p.status(p.admin).signers[0]
        // The signature still verifies. The certificate status becomes 3 and the expired notice
        // names the signer.
        assertEquals(listOf(true, 3), listOf(client.verified, client.certificateStatus))
        assertEquals("El certificado con que firmó Clienta ha vencido.", p.status(p.admin).certificateNotice)
    }
}
