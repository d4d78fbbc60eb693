package org.veltetia.core

import java.io.Closeable
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.veltetia.desktop.storage.DesktopDeliveryStore
import org.veltetia.stub.OfficeStandIn

/** The stand-in office on a free port, and unlocked devices that speak to it over real HTTP. */
class OfficeFixture(lease: Long = 900) : Closeable {
    val standIn = OfficeStandIn(0, lease)
    val saved = HashMap<String, MutableList<PublicClientState>>()
    private val opened = ArrayList<SessionController>()

    fun device(config: ProfileConfig, state: PublicClientState = PublicClientState(), trace: CryptoTrace = CryptoTrace()): SessionController {
        val password = "contraseña de prueba".toByteArray()
        val wire = NativeBridge.vaultCreate(Encoding.hex(config.personId, 16), Encoding.hex(config.deviceId, 16), password, config.signatureScheme)
        val handle = NativeBridge.vaultOpen(wire, NativeBridge.vaultIdentity(wire), password)
        val store = DesktopDeliveryStore(Files.createTempDirectory("sd-deliveries").resolve("deliveries"))
        val states = saved.getOrPut(config.deviceId) { ArrayList() }
        return SessionController(config, handle, state, { states += it }, store, UrlConnectionTransport(), trace).also { opened += it }
    }

    /** The bootstrap administrator's first device, enrolled and signed in. */
    fun admin(trace: CryptoTrace = CryptoTrace()): SessionController = runBlocking {
        device(standIn.adminConfig, trace = trace).also { it.enroll(); it.login(); assertEquals("normal", it.state.value.scope) }
    }

    /** A new device of [personId] whose request [admin] approves; it is then signed in. */
    fun approved(admin: SessionController, personId: String, purpose: String = "link", predecessor: String? = null): SessionController = runBlocking {
        val device = device(standIn.deviceConfig(personId, purpose, predecessor))
        device.enroll()
        admin.inspectEnrollment(checkNotNull(device.state.value.enrollmentId))
        val candidate = checkNotNull(admin.recovery.value.candidate)
        admin.decideEnrollment(candidate.id, candidate.signingKeyHash, candidate.receivingPublicKey, true)
        pollEnrollment(device)
        device.login()
        device
    }

    /** A person the administrator registers, as the admin screen does; returns the person's id. */
    fun person(admin: SessionController, name: String, kind: String, scheme: Int = 1): String = runBlocking {
        admin.registerPerson(name, kind, true, scheme)
        checkNotNull(admin.recovery.value.registeredPerson).personId
    }

    /** A case the administrator creates, then selected on each of [devices]. */
    fun case(admin: SessionController, draft: CaseDraft, vararg devices: SessionController): CaseItem = runBlocking {
        refreshCaseAdministration(admin)
        createCase(admin, draft)
        val case = admin.cases.value.cases.single { it.code == draft.code }
        devices.forEach { it.selectCase(case) }
        case
    }

    override fun close() {
        runBlocking { opened.forEach { it.lock() } }
        standIn.close()
    }
}
