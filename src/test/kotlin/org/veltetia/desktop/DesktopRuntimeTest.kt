/*
 * Walks a DesktopRuntime over a temporary profile store through create, unlock, password change,
 * lock and unlock, reading each outcome from the messages and flags in runtime.view. Short
 * passwords are refused both at creation and at change, a wrong password leaves it locked, and
 * after a change only the new password unlocks.
 */
package org.veltetia.desktop

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.veltetia.core.ProfileConfig
import org.veltetia.desktop.storage.DesktopProfileStore

class DesktopRuntimeTest {
    private val config = ProfileConfig(
        "http://127.0.0.1:9", "http://127.0.0.1:9", "AQID", "a".repeat(64),
        "0123456789abcdef0123456789abcdef", "fedcba9876543210fedcba9876543210", "desktop", "Escritorio",
    )

    @Test
    fun createUnlockChangePasswordAndLock() = runBlocking {
        val directory = Files.createTempDirectory("sd-runtime")
        val runtime = DesktopRuntime(DesktopProfileStore.open(directory))
        // The first password is refused and no profile exists afterwards, so the next create
        // starts fresh.
        runtime.create(config, "corta".toByteArray())
        assertEquals("No se pudo crear el almacén.", runtime.view.value.message)
        assertFalse(runtime.view.value.hasProfile)
        runtime.create(config, "contraseña larga uno".toByteArray())
        assertEquals("Almacén creado. Desbloquéelo para continuar.", runtime.view.value.message)

        runtime.unlock("otra contraseña mal".toByteArray())
        assertFalse(runtime.view.value.unlocked)
        assertTrue(runtime.view.value.message.startsWith("No se pudo desbloquear"))

        runtime.unlock("contraseña larga uno".toByteArray())
        assertTrue(runtime.view.value.unlocked)
        // A refused change keeps the old password, which the successful change below still needs.
        runtime.changePassword("contraseña larga uno".toByteArray(), "abc".toByteArray())
        assertTrue(runtime.view.value.message.startsWith("No se pudo cambiar la contraseña"))
        runtime.changePassword("contraseña larga uno".toByteArray(), "contraseña larga dos".toByteArray())
        assertEquals("Contraseña cambiada y guardada.", runtime.view.value.message)

        // Locking also drops documentSession; afterwards the old password no longer unlocks.
        runtime.lock()
        assertFalse(runtime.view.value.unlocked)
        assertEquals(null, runtime.documentSession)
        runtime.unlock("contraseña larga uno".toByteArray())
        assertFalse(runtime.view.value.unlocked)
        runtime.unlock("contraseña larga dos".toByteArray())
        assertTrue(runtime.view.value.unlocked)
        runtime.close()
    }
}
