/*
 * Exercises the access requests that gate opening or rotating a document in a joint case, driving
 * three SessionController instances from one OfficeFixture through their suspend calls. Each test
 * builds the same case with joint(), has lawyer A ask to open or rotate, which sets
 * documents.value.pendingRequestId, then moves the other holders through inbox() and contribute()
 * or declineRequest(). It checks the request state and decisions each side sees. Some tests write
 * straight into the request records reached through office.standIn, to force expiry or a completed
 * state the holders never produced, so the controller's own part counting is tested on its own.
 */
package org.veltetia.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Joint openings follow the UI's rule: the client's part and t lawyer shares, the requester's own share counting. */
class OpeningTest {
    /**
     * Body of the single uploaded document; tests compare opened previewText with its decoded form
     * to show the original bytes came back.
     */
    private val text = "Escrito conjunto\n".toByteArray()

    /** A joint case with threshold 2 (lawyer A, who is the administrator, the client and lawyer B) and a version A published. */
    private class Joint(val a: SessionController, val client: SessionController, val b: SessionController, val case: CaseItem, val document: DocumentItem) {
        // Maps each holder's personId to its deviceId, the recipients form that uploadFile and
        // publishOpenedRotation take; it is the same map joint() builds before uploading.
        val recipients = listOf(a, client, b).associate { it.config.personId to it.config.deviceId }
    }

    /**
     * The client and B are created and approved by A, so they exist before the draft names them
     * and before the upload addresses their devices.
     */
    private fun joint(office: OfficeFixture): Joint {
        val a = office.admin()
        val client = office.approved(a, office.person(a, "Clienta", "client"), "initial")
        val b = office.approved(a, office.person(a, "Abogada B", "lawyer"), "initial")
        // Threshold 2 over lawyers A and B in mode "joint"; the rotation test rebuilds this draft
        // with "direct".
        val draft = CaseDraft("EXP-J", client.config.personId, listOf(a.config.personId, b.config.personId), a.config.personId, 2, "joint")
        val case = office.case(a, draft, a, client, b)
        val recipients = listOf(a, client, b).associate { it.config.personId to it.config.deviceId }
        // runBlocking because joint() is not suspend. A uploads the only document of the case,
        // which is why the returned Joint can take single().
        runBlocking { a.uploadFile("escrito.txt", "text/plain; charset=utf-8", text, recipients, null, null) }
        return Joint(a, client, b, case, a.documents.value.documents.single())
    }

    /** Lists the inbox and selects request [id] in it, as the Bandeja does. */
    private suspend fun SessionController.inbox(id: String): AccessItem {
        // Refreshes the list before selecting, so the state read is the office's current one;
        // tests rely on this after changing a request's expiry by hand.
        listAccessRequests()
        inspectRequest(id)
        return checkNotNull(documents.value.selectedRequest)
    }

    /**
     * B contributes before the client, each after inspecting the request, and each part is
     * addressed to A's deviceId; parts aimed at any other device are refused, as the last test
     * shows.
     */
    private suspend fun Joint.authorize(id: String) = listOf(b, client).forEach { it.inbox(id); it.contribute(a.config.deviceId, id) }

    @Test
    fun aRequestReachesTheOtherHoldersAndItsRequesterCancelsIt(): Unit = OfficeFixture().use { office ->
        val j = joint(office)
        runBlocking {
            j.a.openDocument(j.document)
            // In a joint case openDocument with a document does not open it; it files an "open"
            // request whose id appears as pendingRequestId.
            val id = checkNotNull(j.a.documents.value.pendingRequestId)
            for (holder in listOf(j.client, j.b)) {
                val request = holder.inbox(id)
                // The four fields are compared as one list, so a failure shows all of them at
                // once.
                assertEquals(listOf(j.a.config.personId, j.a.config.deviceId, "open", "pending"), listOf(request.requesterPersonId, request.requesterDeviceId, request.intent, request.state))
                // expiresAt is in epoch seconds, hence the millisecond clock divided by 1000.
                assertTrue(request.expiresAt > System.currentTimeMillis() / 1000)
                assertEquals(1, holder.documents.value.requests.size)
                assertTrue(holder.documents.value.canContribute && holder.documents.value.canDecline)
            }
            // Cancelling clears the requester's pending id at once. A later contribution does not
            // throw; B's controller reports the cancellation through its message, and a fresh
            // inbox read shows "canceled".
            j.a.cancelAccess()
            assertEquals(null, j.a.documents.value.pendingRequestId)
            j.b.contribute(j.a.config.deviceId, id)
            assertEquals("La solicitud está cancelada.", j.b.documents.value.message)
            assertEquals("canceled", j.b.inbox(id).state)
        }
    }

    @Test
    fun onceAuthorizedTheRequesterRebuildsTheKeyAndOpensTheOriginalHere(): Unit = OfficeFixture().use { office ->
        val j = joint(office)
        runBlocking {
            j.a.openDocument(j.document)
            val id = checkNotNull(j.a.documents.value.pendingRequestId)
            j.b.inbox(id)
            j.b.contribute(j.a.config.deviceId, id)
            // At threshold 2 one contribution is not enough: after B's part the request is still
            // pending.
            assertEquals("pending", checkNotNull(j.b.documents.value.selectedRequest).state)
            j.client.inbox(id)
            j.client.contribute(j.a.config.deviceId, id)
            val request = j.a.inbox(id)
            // The request state comes first, then the decision of each holder in list order:
            // completed once both parts are in.
            assertEquals(listOf("completed", "contributed", "contributed"), listOf(request.state) + request.decisions.map { it.decision })
            assertTrue(j.a.documents.value.canOpen)
            // Tracing starts only now, so the check below sees steps of the argumentless
            // openDocument, the call that rebuilds the key from the collected parts.
            j.a.trace.setEnabled(true)
            j.a.openDocument()
            assertEquals(text.decodeToString(), j.a.documents.value.opened?.previewText)
            assertEquals("open", j.a.documents.value.openedVersion?.intent)
            assertTrue(j.a.trace.steps.value.any { it.flow == TraceFlow.ABRIR && it.title == "Reconstruir la clave del documento" })
        }
    }

    @Test
    fun aDeclinedRequestCannotCompleteAndAnOverdueOneExpires(): Unit = OfficeFixture().use { office ->
        val j = joint(office)
        runBlocking {
            j.a.openDocument(j.document)
            val id = checkNotNull(j.a.documents.value.pendingRequestId)
            j.client.inbox(id)
            // The client's decline keeps the request pending even after B contributes, so canOpen
            // stays false.
            j.client.declineRequest(id)
            j.b.inbox(id)
            j.b.contribute(j.a.config.deviceId, id)
            val request = j.a.inbox(id)
            assertEquals("pending", request.state)
            assertEquals(mapOf(j.client.config.personId to "declined", j.b.config.personId to "contributed"), request.decisions.associate { it.personId to it.decision })
            assertFalse(j.a.documents.value.canOpen)
            // expiresAt is epoch seconds, so 0 is in the past; the next inbox read, which
            // refreshes the list, reports "expired".
            office.standIn.office.openings.requests.getValue(id).expiresAt = 0
            assertEquals("expired", j.a.inbox(id).state)

            // A rotation request also fills pendingRequestId, which the expiry check below reuses.
            j.a.requestRotation(j.document.id, 1)
            val overdue = checkNotNull(j.a.documents.value.pendingRequestId)
            office.standIn.office.openings.requests.getValue(overdue).expiresAt = 0
            // A contribution to an overdue request is reported through B's message rather than
            // thrown.
            j.b.contribute(j.a.config.deviceId, overdue)
            assertEquals("La solicitud ha vencido.", j.b.documents.value.message)
        }
    }

    @Test
    fun anAuthorizedRotationPublishesTheNextVersionAndClosesTheOldRequests(): Unit = OfficeFixture().use { office ->
        val j = joint(office)
        runBlocking {
            j.a.requestRotation(j.document.id, 1)
            val id = checkNotNull(j.a.documents.value.pendingRequestId)
            j.authorize(id)
            // A reads the request again so its controller knows it is completed before the
            // argumentless openDocument.
            j.a.inbox(id)
            j.a.openDocument()
            assertTrue(j.a.documents.value.canRotateOpened)
            // The case turned direct meanwhile: the rotated version needs the second confirmation.
            updateCasePolicy(j.a, j.case, CaseDraft("EXP-J", j.case.clientPersonId, j.case.lawyerPersonIds, j.a.config.personId, 2, "direct"))
            j.a.selectCase(j.case)
            // With null as the confirmation a direct-mode case only sets this message and
            // publishes nothing; passing "direct" confirms it.
            j.a.publishOpenedRotation(j.recipients, null)
            assertEquals("Confirme el modo directo antes de publicar.", j.a.documents.value.message)
            // Publishing raises currentVersion from 1 to 2, clears the opened document and cancels
            // the request that authorized the rotation.
            j.a.publishOpenedRotation(j.recipients, "direct")
            assertEquals(2L, j.a.documents.value.documents.single().currentVersion)
            assertEquals(null, j.a.documents.value.opened)
            assertEquals("canceled", j.a.inbox(id).state)
            // The client then opens the new version with no request at all, since the case is now
            // direct.
            j.client.selectCase(j.case)
            j.client.openDocument(j.client.documents.value.documents.single())
            assertEquals(text.decodeToString(), j.client.documents.value.opened?.previewText)
        }
    }

    @Test
    fun partsGoOnlyToTheRequesterAndTooFewDoNotRebuildTheKey(): Unit = OfficeFixture().use { office ->
        val j = joint(office)
        runBlocking {
            j.a.openDocument(j.document)
            val id = checkNotNull(j.a.documents.value.pendingRequestId)
            // A part wrapped for the client's receiving key and deviceId instead of A's, under the
            // same label, posted raw through B's office client so the controller's own checks are
            // skipped.
            val stray = DocumentCrypto.wrap(ByteArray(32), j.client.keys.receivingRaw, j.client.config.deviceId, "SDOC-OPEN/1")
            val refusal = assertThrows(HttpFailure::class.java) {
                j.b.office.post<Contribution, AccessItem>("/openings/$id/contributions", Contribution(j.b.config.personId, "lawyer", 2, stray))
            }
            // The office answers 409 with the reason as the message.
            assertEquals(409 to "La parte va dirigida a otro equipo que el solicitante.", refusal.status to refusal.message)

            // The client's part and A's own share are t−1 lawyer shares, even if the office calls it complete.
            j.client.inbox(id)
            j.client.contribute(j.a.config.deviceId, id)
            office.standIn.office.openings.requests.getValue(id).state = "completed"
            j.a.inbox(id)
            // A's controller counts the parts itself: with only the client's part it lacks a
            // lawyer share, so it reports the shortage and leaves opened null.
            j.a.openDocument()
            assertEquals("Faltan partes: abrir exige al cliente y a 2 abogados.", j.a.documents.value.message)
            assertEquals(null, j.a.documents.value.opened)
        }
    }
}
