package org.veltetia.core

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.veltetia.stub.OfficeStandIn

class EnrollmentTest {
    @Test
    fun theStandInWritesTheAdministratorsConfiguration() {
        val file = Files.createTempDirectory("sd-office").resolve("admin.json")
        OfficeStandIn(0, 900, file).use { standIn ->
            val config = ProfileJson.json.decodeFromString(ProfileConfig.serializer(), Files.readString(file))
            assertEquals(standIn.adminConfig, config)
            assertEquals("initial", config.enrollmentPurpose)
        }
    }

    @Test
    fun administratorEnrollsSignsInAndOutAndTracesTheSteps(): Unit = OfficeFixture().use { office ->
        val trace = CryptoTrace().apply { setEnabled(true) }
        val admin = office.admin(trace)
        val view = admin.state.value
        assertEquals("active", view.enrollmentState)
        // expiresAt is in epoch seconds, hence the milliseconds divided by 1000.
        assertTrue(view.authenticated && view.expiresAt!! > System.currentTimeMillis() / 1000)
        assertTrue(trace.steps.value.map { it.flow }.containsAll(listOf(TraceFlow.ALTA, TraceFlow.APROBACION, TraceFlow.SESION)))
        runBlocking { admin.logout() }
        assertFalse(admin.state.value.authenticated)
        // Once signed out, a poll throws SessionExpiredException instead of returning.
        assertThrows(SessionExpiredException::class.java) { runBlocking { admin.pollDevices() } }
    }

    @Test
    fun aShortLeaseEndsTheSessionAndPollsThenThrow(): Unit = OfficeFixture(lease = 1).use { office ->
        val admin = office.admin()
        // Waits 2.1 seconds with lease 1. Either the client detects expiry itself or the office
        // answers 401, and both paths leave the state signed out.
        Thread.sleep(2_100)
        val failure = runCatching { runBlocking { admin.pollDevices() } }.exceptionOrNull()
        assertTrue(failure is SessionExpiredException || (failure is HttpFailure && failure.status == 401))
        assertFalse(admin.state.value.authenticated)
        runBlocking { admin.login() }
        assertTrue(admin.state.value.authenticated)
    }

    @Test
    fun approvalRejectionRestartAndKeyBinding(): Unit = OfficeFixture().use { office ->
        val admin = office.admin()
        val personId = office.standIn.adminConfig.personId
        // A second device of the administrator's own person. Enrolling leaves it pending approval.
        val second = office.device(office.standIn.deviceConfig(personId, "link"))
        runBlocking { second.enroll() }
        assertEquals("pending_approval", second.state.value.enrollmentState)
        runBlocking { pollApprovals(admin) }
        val pending = admin.recovery.value.approvals.single()
        // The request as the administrator sees it carries the same signing key hash and receiving
        // key the device reports.
        assertEquals(second.state.value.signingKeyHash, pending.signingKeyHash)
        assertEquals(second.state.value.receivingPublicKey, pending.receivingPublicKey)

        // Approving with a receiving key other than the one reviewed is refused with the
        // key-mismatch message.
        runBlocking { admin.decideEnrollment(pending.id, pending.signingKeyHash, "00".repeat(32), true) }
        assertEquals("Las claves de la solicitud no son las que se revisaron.", admin.recovery.value.message)
        runBlocking { admin.decideEnrollment(pending.id, pending.signingKeyHash, pending.receivingPublicKey, true) }
        runBlocking { pollEnrollment(second) }
        // An approved device starts as provisioning, and its sign-in gets scope "provisioning",
        // not "normal".
        assertEquals("provisioning", second.state.value.enrollmentState)
        runBlocking { second.login() }
        assertEquals("provisioning", second.state.value.scope)

        val third = office.device(office.standIn.deviceConfig(personId, "link"))
        runBlocking { third.enroll() }
        // The first enrollment id is kept to show that restarting issues a new one.
        val first = third.state.value.enrollmentId!!
        runBlocking { admin.inspectEnrollment(first) }
        val candidate = admin.recovery.value.candidate!!
        runBlocking { admin.decideEnrollment(first, candidate.signingKeyHash, candidate.receivingPublicKey, false) }
        runBlocking { third.refreshEnrollment() }
        assertEquals("rejected", third.state.value.enrollmentState)
        // After rejection, restartEnrollment files a fresh request, pending again under a
        // different id.
        runBlocking { third.restartEnrollment() }
        assertEquals("pending_approval", third.state.value.enrollmentState)
        assertNotEquals(first, third.state.value.enrollmentId)
    }

    @Test
    fun revocationRefusesLoginAndAdvancesTheSavedFloor(): Unit = OfficeFixture().use { office ->
        val admin = office.admin()
        val second = office.approved(admin, office.standIn.adminConfig.personId)
        // The floor number is stored as a string. It is compared as a BigInteger taken from the
        // last state saved for the administrator's device.
        val floorBefore = office.saved.getValue(admin.state.value.deviceId).last().crlFloor!!.number.toBigInteger()
        runBlocking { admin.revokeDevice(second.state.value.deviceId, "lost") }
        runBlocking { admin.refreshDevices() }
        assertEquals("revoked", admin.recovery.value.devices.single { it.id == second.state.value.deviceId }.state)
        assertTrue(office.saved.getValue(admin.state.value.deviceId).last().crlFloor!!.number.toBigInteger() > floorBefore)
        // login on a revoked device does not throw. It leaves the state signed out with a message.
        runBlocking { second.login() }
        assertFalse(second.state.value.authenticated)
        assertEquals("Equipo revocado.", second.state.value.message)
    }

    @Test
    fun aListBelowTheSavedFloorIsRefusedAndLockClosesTheVault(): Unit = OfficeFixture().use { office ->
        val config = office.standIn.adminConfig
        // Starts from a saved trust floor numbered "999". Login refuses the office's revocation
        // list as older than that floor.
        val device = office.device(config, PublicClientState(TrustFloor(config.rootSha256, "999", 0)))
        runBlocking { device.login() }
        assertFalse(device.state.value.authenticated)
        assertEquals("La lista de revocación es anterior a la ya aceptada.", device.state.value.message)
        runBlocking { device.lock() }
        assertTrue(device.state.value.locked)
        // After lock the vault's keys cannot sign: the call throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { device.keys.sign(byteArrayOf(1)) }
    }
}
