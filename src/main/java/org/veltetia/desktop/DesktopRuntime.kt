/*
 * Runs a desktop profile's vault lifecycle: creating it, unlocking it into a SessionController,
 * changing its password, forwarding remote calls, and locking or closing it. Every state-changing
 * call except lock and close goes through operation, which holds the gate Mutex on the IO
 * dispatcher and passes the generation value read before it waited. lock increments generation, so
 * any operation still holding that old value drops its result instead of publishing it. All
 * progress and errors reach the UI only through the view StateFlow.
 */
package org.veltetia.desktop

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.veltetia.core.CryptoTrace
import org.veltetia.core.Encoding
import org.veltetia.core.IdentityTrace
import org.veltetia.core.NativeBridge
import org.veltetia.core.ProfileConfig
import org.veltetia.core.SessionController
import org.veltetia.core.TraceFlow
import org.veltetia.desktop.storage.DesktopDeliveryStore
import org.veltetia.desktop.storage.DesktopProfile
import org.veltetia.desktop.storage.DesktopProfileStore

/*
 * Fixes the identity-byte offsets: the person id spans 16 up to 32, and the device id spans 32 up
 * to 48.
 */
// Layout of the identity bytes: a person id and a device id of ID_BYTES each.
private const val ID_BYTES: Int = 16
private const val IDENTITY_PERSON_START: Int = 16
private const val IDENTITY_PERSON_END: Int = 32
private const val IDENTITY_DEVICE_START: Int = 32
private const val IDENTITY_DEVICE_END: Int = 48

class DesktopRuntime(
    private val store: DesktopProfileStore,
    private val clearInputs: () -> Unit = {},
    private val trace: CryptoTrace = CryptoTrace.shared,
) {
    // Serialises operations with lock's and close's teardown, so at most one of them touches
    // session, collector or the store at a time.
    private val gate = Mutex()
    // Epoch counter; only lock increments it, and operations compare their captured value against
    // it before committing.
    private val generation = AtomicLong()
    private val observations = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile private var session: SessionController? = null
    private var collector: Job? = null
    // Set once at the start of close, before any teardown, so operations and the resume poll stop
    // at once; closed below is only touched under the gate and is set after the store is closed.
    private val closing = AtomicBoolean(false)
    private var closed = false
    private val resumeGuard = ResumeGuard()
    private val deliveryStore = DesktopDeliveryStore(store.directory.resolve("deliveries"))
    // The initial view only records whether a stored profile already exists.
    private val mutableView = MutableStateFlow(DesktopView(store.exists()))
    val view: StateFlow<DesktopView> = mutableView
    val documentSession: SessionController? get() = session

    @Volatile var unlockedConfig: ProfileConfig? = null
        private set

    init {
        // Polls every 500 ms, in the scope that close cancels, and locks with the suspension
        // message when resumeGuard.resumed() reports true.
        observations.launch {
            while (true) {
                delay(500)
                if (!closing.get() && resumeGuard.resumed()) {
                    lock("Almacén bloqueado tras la suspensión del equipo.")
                }
            }
        }
    }

    // The password is zeroed in finally even when operation skips the action because of a resume,
    // close or stale epoch.
    suspend fun create(config: ProfileConfig, password: ByteArray) = try {
        operation("No se pudo crear el almacén.") { epoch ->
            check(!store.exists())
            config.validate()
            require(config.deviceClass == "desktop")
            // Scheme 2 shows a progress message before the native call, since that key generation
            // can take noticeably long.
            if (config.signatureScheme == 2) mutableView.value =
                mutableView.value.copy(message = "Generando claves RSA-PSS 3072…")
            val (wire, identity) = trace.measure(
                TraceFlow.ALTA,
                "Generar pares y sellar el almacén",
                IdentityTrace.scheme(config.signatureScheme) + " · X25519 · Argon2id v1.3 · AES-256-GCM",
                "RFC 7748 · RFC 9106 §3.1 · NIST SP 800-38D",
                { (sealed, ids) -> VaultTrace.created(config.signatureScheme, sealed, ids) },
            ) {
                val wire = NativeBridge.vaultCreate(
                    Encoding.hex(config.personId, ID_BYTES),
                    Encoding.hex(config.deviceId, ID_BYTES),
                    password,
                    config.signatureScheme,
                )
                wire to NativeBridge.vaultIdentity(wire)
            }
            // A lock during key generation bumps the generation; the new vault is then discarded
            // and never written to the store.
            if (epoch != generation.get()) return@operation
            store.create(DesktopProfile(config, wire, identity))
            mutableView.value = DesktopView(hasProfile = true, message = "Almacén creado. Desbloquéelo para continuar.")
        }
    } finally { password.fill(0) }

    suspend fun unlock(password: ByteArray) = try {
        operation("No se pudo desbloquear. Compruebe la contraseña y la integridad del perfil.") { epoch ->
            check(session == null)
            val profile = store.read()
            // The stored identity must carry the config's person id in bytes 16 to 32 and its
            // device id in bytes 32 to 48, so a profile whose config and vault disagree fails
            // before the password is tried.
            require(profile.identity.copyOfRange(IDENTITY_PERSON_START, IDENTITY_PERSON_END)
                .contentEquals(Encoding.hex(profile.config.personId, ID_BYTES)))
            require(profile.identity.copyOfRange(IDENTITY_DEVICE_START, IDENTITY_DEVICE_END)
                .contentEquals(Encoding.hex(profile.config.deviceId, ID_BYTES)))
            val handle = trace.measure(
                TraceFlow.SESION,
                "Desbloquear almacén",
                VaultTrace.PRIMITIVE,
                VaultTrace.STANDARD,
                { VaultTrace.opened(profile.wire) },
            ) { NativeBridge.vaultOpen(profile.wire, profile.identity, password) }
            // A lock that arrived while the vault was opening makes this epoch stale; the handle
            // is closed here because no session will own it.
            if (epoch != generation.get()) { NativeBridge.close(handle); return@operation }
            try {
                val active = SessionController(
                    config = profile.config, vaultHandle = handle, initialState = profile.state,
                    savePublicState = store::updatePublicState, deliveryStore = deliveryStore,
                )
                session = active
                unlockedConfig = profile.config
                val deviceLabel = profile.config.label
                mutableView.value = DesktopView(hasProfile = true, unlocked = true, deviceLabel = deviceLabel)
                // The collector only mirrors session state while the epoch still matches, so late
                // emissions cannot overwrite the locked view that lock publishes.
                collector = observations.launch {
                    active.state.collect { state ->
                        if (epoch == generation.get()) mutableView.value = DesktopView(
                            hasProfile = true, unlocked = !state.locked, busy = state.busy,
                            message = state.message, session = state, deviceLabel = deviceLabel,
                        )
                    }
                }
            } catch (error: Throwable) {
                // If building the controller or publishing it fails, the handle is closed before
                // rethrowing, so no native handle outlives a failed unlock.
                NativeBridge.close(handle)
                throw error
            }
        }
    } finally { password.fill(0) }

    suspend fun changePassword(current: ByteArray, replacement: ByteArray) = try {
        operation("No se pudo cambiar la contraseña. La copia anterior puede seguir vigente.") { epoch ->
            check(session != null && mutableView.value.unlocked)
            val profile = store.read()
            val wire = NativeBridge.vaultRewrap(profile.wire, profile.identity, current, replacement)
            if (epoch != generation.get()) return@operation
            store.replaceVault(wire)
            // Reads the profile back to confirm the rewrapped vault was actually persisted before
            // reporting success.
            check(store.read().wire.contentEquals(wire))
            mutableView.value = mutableView.value.copy(message = "Contraseña cambiada y guardada.")
        }
    } finally { current.fill(0); replacement.fill(0) }

    suspend fun enroll() = remote { it.enroll() }
    suspend fun restartEnrollment() = remote { it.restartEnrollment() }
    suspend fun refreshEnrollment() = remote { it.refreshEnrollment() }
    suspend fun login() = remote { it.login() }
    suspend fun logout() = remote { it.logout() }

    suspend fun lock(reason: String = "Almacén bloqueado.") {
        clearInputs()
        // Incrementing first invalidates every operation in flight: for example, one that captured
        // 3 now sees 4 and discards its result.
        generation.incrementAndGet()
        trace.clear()
        mutableView.value = mutableView.value.copy(unlocked = false, busy = true, message = "Bloqueando…")
        withContext(NonCancellable + Dispatchers.IO) {
            // Bloquea primero la sesión vigente y, ya bajo el gate, la que siga
            // publicada si es otra distinta.
            val closingSession = session
            // The current session is locked before waiting for the gate, so a session busy inside
            // an operation that holds the gate is locked without waiting for it.
            closingSession?.lock()
            gate.withLock {
                // After close has finished, the store is closed, so teardown is skipped.
                if (closed) return@withLock
                collector?.cancel(); collector = null
                val active = session; session = null; unlockedConfig = null
                // Locks a session that an unlock published after the first read, and skips a
                // second lock of the same one; the view is reset even if that lock throws.
                try { if (active !== closingSession) active?.lock() } finally {
                    mutableView.value = DesktopView(store.exists(), message = reason)
                }
            }
        }
    }

    suspend fun close() {
        // Only the first call proceeds; later or concurrent calls return at once.
        if (!closing.compareAndSet(false, true)) return
        observations.cancel()
        lock("Perfil cerrado.")
        withContext(NonCancellable + Dispatchers.IO) {
            // The store is closed under the gate, so no operation can still be using it.
            gate.withLock { store.close(); closed = true }
        }
    }

    private suspend fun remote(action: suspend (SessionController) -> Unit) =
        operation("No se pudo completar la operación remota.") {
            // Requires an unlocked view and a published session; otherwise check throws and the
            // user sees the generic remote error.
            check(mutableView.value.unlocked)
            action(checkNotNull(session))
        }

    private suspend fun operation(errorMessage: String, action: suspend (Long) -> Unit) {
        // After a resume no action runs: the vault is locked and the call returns without error.
        if (resumeGuard.resumed()) {
            lock("Almacén bloqueado tras la suspensión del equipo. Vuelva a desbloquearlo.")
            return
        }
        val epoch = generation.get()
        withContext(NonCancellable + Dispatchers.IO) {
            gate.withLock {
                // Skips the action when close has begun or a lock happened while waiting for the
                // gate.
                if (closing.get() || epoch != generation.get()) return@withLock
                mutableView.value = mutableView.value.copy(busy = true)
                try {
                    action(epoch)
                } catch (error: LinkageError) {
                    if (epoch == generation.get()) mutableView.value = mutableView.value.copy(
                        message = "La biblioteca criptográfica falta o no es compatible. Cierre la aplicación y repare o reinstale el paquete para este sistema.",
                    )
                } catch (error: Exception) {
                    // hasProfile is re-read because a failed create or a damaged store may
                    // have changed it.
                    if (epoch == generation.get()) mutableView.value = mutableView.value.copy(
                        message = errorMessage, hasProfile = store.exists()
                    )
                } finally {
                    // busy is cleared only for the current epoch, because lock has already
                    // published its own view.
                    if (epoch == generation.get()) mutableView.value =
                        mutableView.value.copy(busy = false)
                }
            }
        }
    }
}
