/*
 * Covers how the administrator brings people in: registering a person yields a card that
 * InvitationIntake turns into invitation text, and a new desktop reads and checks that text,
 * builds a profile, enrolls and waits for the administrator's approval. After login the
 * administrator's view marks the registration as used. It also checks that cut or altered
 * invitation text and a root fingerprint other than the server's are refused, with the refusal
 * logged as a failed step in the shared crypto trace.
 */
package org.veltetia.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.veltetia.desktop.InvitationIntake
import org.veltetia.desktop.InvitationStage

class PeopleTest {
    @Test
    fun theAdministratorRegistersAClientAndALawyerAndClosesTheCard(): Unit = OfficeFixture().use { office ->
        val admin = office.admin()
        // The second name is given with surrounding spaces and comes back trimmed on the card;
        // only this second registration stays as registeredPerson.
        runBlocking { admin.registerPerson("Ana Cliente", "client", true, 2); admin.registerPerson(" Luis Abogado ", "lawyer", true, 1) }
        val registered = checkNotNull(admin.recovery.value.registeredPerson)
        assertEquals(registered.personId, admin.recovery.value.shownRegistration?.personId)
        // The decoded card carries the trimmed name and, once spaces are removed from its
        // fingerprint, the root SHA-256 of the administrator's profile.
        val card = InvitationCodec.decode(InvitationIntake.forPerson(office.standIn.adminConfig, registered))
        assertEquals(listOf("Luis Abogado", office.standIn.adminConfig.rootSha256), listOf(card.name, card.fingerprint().replace(" ", "")))
        runBlocking { admin.refreshPeople() }
        // The last argument of registerPerson comes back as the signatureScheme of each non-admin
        // person.
        assertEquals(listOf("client" to 2, "lawyer" to 1), admin.cases.value.people.filterNot { it.admin }.map { it.kind to it.signatureScheme })
        runBlocking { admin.dismissRegistration(registered.personId) }
        assertNull(admin.recovery.value.shownRegistration)
    }

    @Test
    fun anInvitedDesktopPinsTheRootEnrollsOnApprovalAndTheCardShowsItUsed(): Unit = OfficeFixture().use { office ->
        val admin = office.admin()
        runBlocking { admin.registerPerson("Ana Cliente", "client", true, 2) }
        val text = InvitationIntake.forPerson(office.standIn.adminConfig, checkNotNull(admin.recovery.value.registeredPerson))
        val checking = InvitationIntake.read(text) as InvitationStage.Checking
        // read yields Checking and check, given a transport and device name, yields Ready; each
        // cast fails the test if another stage comes back.
        val ready = InvitationIntake.check(checking, UrlConnectionTransport(), "Escritorio de Ana") as InvitationStage.Ready
        val device = office.device(InvitationIntake.profile(ready, ready.deviceName))
        runBlocking { device.enroll() }
        // Enrolling alone leaves the device waiting until the administrator decides.
        assertEquals("pending_approval", device.state.value.enrollmentState)
        runBlocking {
            admin.inspectEnrollment(checkNotNull(device.state.value.enrollmentId))
            val candidate = checkNotNull(admin.recovery.value.candidate)
            // Approval echoes the candidate's signing key hash and receiving public key as
            // inspected.
            admin.decideEnrollment(candidate.id, candidate.signingKeyHash, candidate.receivingPublicKey, true)
            pollEnrollment(device)
            device.login()
            admin.refreshPeople()
        }
        assertEquals("normal", device.state.value.scope)
        assertTrue(admin.recovery.value.registrationUsed)
    }

    @Test
    fun aDamagedOrCutInvitationAndAForeignRootAreRefused(): Unit = OfficeFixture().use { office ->
        val config = office.standIn.adminConfig
        val invitation = InvitationSetup.create(config, RegisteredPerson(config.personId, "Ana", "client", 1))
        val text = InvitationCodec.encode(invitation)
        // Swaps the character at index 40 for a different one, keeping the length; dropLast(6)
        // instead cuts the tail. Both must end in the Entry stage with the same error.
        val damaged = text.substring(0, 40) + (if (text[40] == 'A') 'B' else 'A') + text.substring(41)
        for (bad in listOf(text.dropLast(6), damaged)) {
            assertEquals("La invitación está dañada o incompleta. Cópiela de nuevo.", (InvitationIntake.read(bad) as InvitationStage.Entry).error)
        }
        // Tracing is on only around check, so the last INVITACION step belongs to this refusal,
        // and it is switched off again since the trace is shared.
        CryptoTrace.shared.setEnabled(true)
        val foreign = InvitationStage.Checking(text, invitation.copy(rootSha256 = "00".repeat(32)))
        val refused = InvitationIntake.check(foreign, UrlConnectionTransport(), "Escritorio") as InvitationStage.Entry
        CryptoTrace.shared.setEnabled(false)
        assertEquals("El certificado raíz del servidor no coincide con la huella de la invitación. No continúe.", refused.error)
        assertEquals(TraceStatus.FAILED, CryptoTrace.shared.steps.value.last { it.flow == TraceFlow.INVITACION }.status)
    }
}
