package org.veltetia.core

import java.security.cert.CertificateFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.veltetia.stub.Version

class DocumentTest {
    /**
     * Includes accented letters so that the preview and export comparisons cover multibyte UTF-8
     * content, not only ASCII.
     */
    private val text = "Acta de la reunión\nCon acentos: señoría.\n".toByteArray()

    /**
     * recipients maps each person id to that person's single signed-in device, and is the device
     * choice uploadFile receives. The three people are distinct, so the map has three entries.
     */
    private class Parties(val admin: SessionController, val client: SessionController, val lawyer: SessionController, val case: CaseItem) {
        val all = listOf(admin, client, lawyer)
        val recipients = all.associate { it.config.personId to it.config.deviceId }
    }

    /**
     * The lawyer alone uses scheme 2, which the signature test relies on when it expects profile 2
     * for a lawyer-authored version. The case is selected on all three devices before any test
     * uses it.
     */
    private fun parties(office: OfficeFixture, mode: String, threshold: Int = 1): Parties {
        val admin = office.admin()
        val client = office.approved(admin, office.person(admin, "Clienta", "client"), "initial")
        val lawyer = office.approved(admin, office.person(admin, "Abogado", "lawyer", scheme = 2), "initial")
        val draft = CaseDraft("EXP-1", client.config.personId, listOf(admin.config.personId, lawyer.config.personId), admin.config.personId, threshold, mode)
        return Parties(admin, client, lawyer, office.case(admin, draft, admin, client, lawyer))
    }

    @Test
    fun publishOpenExportAndReplaceInADirectCase(): Unit = OfficeFixture().use { office ->
        val parties = parties(office, "direct")
        runBlocking {
            // With a null mode the upload in this direct case must fail with ClientProblem. The
            // inner runBlocking is needed because assertThrows takes a non-suspending lambda.
            assertThrows(ClientProblem::class.java) {
                runBlocking { parties.admin.uploadFile("acta.txt", "text/plain; charset=utf-8", text, parties.recipients, null, null) }
            }
            // The same upload with mode "direct" succeeds and yields version 1 owned by the
            // administrator.
            parties.admin.uploadFile("acta.txt", "text/plain; charset=utf-8", text, parties.recipients, null, "direct")
            val document = parties.admin.documents.value.documents.single()
            assertEquals(1L, document.currentVersion)
            assertEquals(parties.admin.config.personId, document.ownerPersonId)

            val client = parties.client
            // The client must select the case before its documents list holds the version.
            // openDocument then fills opened with name, mime and a text preview.
            client.selectCase(parties.case)
            client.openDocument(client.documents.value.documents.single())
            val opened = client.documents.value.opened!!
            assertEquals("acta.txt" to "text/plain; charset=utf-8", opened.name to opened.mime)
            assertEquals(text.decodeToString(), opened.previewText)
            var exported = ByteArray(0)
            // The callback receives name, mime and bytes; copyOf keeps the compared array separate
            // from the one the controller handed over.
            client.exportOpenedFile { _, _, bytes -> exported = bytes.copyOf() }
            assertArrayEquals(text, exported)
            // A callback that throws FileAlreadyExistsException does not escape exportOpenedFile,
            // because the test goes on. It becomes the user-facing message checked next.
            client.exportOpenedFile { name, _, _ -> throw java.nio.file.FileAlreadyExistsException(name) }
            assertEquals("Ya existe un archivo con ese nombre. Elija otro.", client.documents.value.message)
            client.clearOpenedFile()
            assertEquals(null, client.documents.value.opened)

            // Passing the existing document id replaces the document instead of adding one: the
            // list still holds a single document, now at version 2.
            parties.admin.uploadFile("acta.txt", "text/plain; charset=utf-8", "v2".toByteArray(), parties.recipients, document.id, "direct")
            assertEquals(2L, parties.admin.documents.value.documents.single().currentVersion)
        }
    }

    @Test
    fun aDeviceNotChosenCannotOpenAndTamperingIsRefused(): Unit = OfficeFixture().use { office ->
        val parties = parties(office, "direct")
        runBlocking { parties.admin.uploadFile("acta.txt", "text/plain; charset=utf-8", text, parties.recipients, null, "direct") }
        val document = parties.admin.documents.value.documents.single()
        // This second lawyer device is enrolled after the upload. recipients named only the
        // lawyer's first device, so opening fails with the not-a-recipient message.
        val other = office.approved(parties.admin, parties.lawyer.config.personId, "link")
        runBlocking { other.openDocument(document) }
        assertEquals("Este equipo no es destinatario de esta versión.", other.documents.value.message)

        val stored = office.standIn.office.documents.stored.getValue(document.id).versions
        val original = stored[0]
        // Adds 1 to the last content byte and leaves the envelope and signature untouched, so only
        // the check of content against the envelope can catch it.
        val content = original.content.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        stored[0] = Version(original.envelope, original.envelopeBytes, original.signature, content, original.keys)
        runBlocking { parties.client.openDocument(document) }
        assertEquals("El contenido no coincide con el sobre firmado.", parties.client.documents.value.message)
        // Writes 'X' into byte 20 of the raw signed envelope while keeping the parsed envelope and
        // the original content. The signature over the raw bytes no longer holds, and nothing is
        // left opened.
        val envelope = original.envelopeBytes.copyOf().also { it[20] = 'X'.code.toByte() }
        stored[0] = Version(original.envelope, envelope, original.signature, original.content, original.keys)
        runBlocking { parties.client.openDocument(document) }
        assertEquals(null, parties.client.documents.value.opened)
        assertEquals("La firma del sobre no es válida: la versión fue alterada.", parties.client.documents.value.message)
    }

    @Test
    fun theExportedSignatureVerifiesAgainstTheAuthorsCertificate(): Unit = OfficeFixture().use { office ->
        val parties = parties(office, "joint", 1)
        runBlocking {
            parties.lawyer.uploadFile("acta.txt", "text/plain; charset=utf-8", text, parties.recipients, null, null)
            val document = parties.lawyer.documents.value.documents.single()
            // Loads signature details for version 1 of the lawyer's document on the client.
            // Profile 2 matches the lawyer's scheme.
            parties.client.inspectSignature(document.id, 1)
            val info = parties.client.documents.value.signature!!
            assertEquals(2, info.profile)
            var pair: Pair<ByteArray, ByteArray>? = null
            // The callback gets the raw envelope bytes and a JSON sidecar. The test rebuilds the
            // X.509 certificate from the sidecar's base64 field and checks the signature without
            // going through the controller.
            parties.client.exportSignature("acta.envelope.json") { envelope, sidecar -> pair = envelope to sidecar }
            val (envelope, sidecarBytes) = pair!!
            val sidecar = OfficeProtocol.json.decodeFromString(SignatureSidecar.serializer(), sidecarBytes.decodeToString())
            val certificate = CertificateFactory.getInstance("X.509").generateCertificate(Encoding.base64(sidecar.signingCertificate).inputStream())
            assertTrue(OfficeProtocol.verify(certificate.publicKey, envelope, Encoding.base64(sidecar.signature)))
            // The digest shown to the user is the hex SHA-3 of exactly the exported envelope
            // bytes.
            assertEquals(info.envelopeSha3, Encoding.hex(sha3(envelope)))
        }
    }

    @Test
    fun aFailedPublicationStaysPendingAndTheRetrySendsItOnce(): Unit = OfficeFixture().use { office ->
        val parties = parties(office, "direct")
        val admin = parties.admin
        runBlocking {
            // After logout the upload throws SessionExpiredException, yet it stays recorded as
            // pending.
            admin.logout()
            assertThrows(SessionExpiredException::class.java) {
                runBlocking { admin.uploadFile("acta.txt", "text/plain; charset=utf-8", text, parties.recipients, null, "direct") }
            }
            assertTrue(admin.documents.value.uploadPending)
            admin.login()
            // The second retry must not send again: the office ends with exactly one stored
            // document at version 1.
            admin.retryUpload()
            admin.retryUpload()
            assertFalse(admin.documents.value.uploadPending)
            assertEquals(1L, admin.documents.value.documents.single().currentVersion)
            assertEquals(1, office.standIn.office.documents.stored.size)
        }
    }
}
