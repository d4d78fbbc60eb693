/*
 * Reads the public profile configuration from the three inputs on the IO dispatcher, then creates
 * the runtime session with it.
 */
package org.veltetia.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.veltetia.core.ProfileConfig
import org.veltetia.desktop.DesktopRuntime

/** Lee la configuración pública en IO y crea la sesión local; la contraseña
 * se borra siempre al terminar. */
internal suspend fun openRuntime(
    runtime: DesktopRuntime,
    password: ByteArray,
    pathInput: String,
    purposeInput: String,
    predecessorInput: String?,
    serviceError: MutableState<String?>,
) {
    try {
        // Only the reading moves to IO; create runs back on the caller's context.
        val profile: ProfileConfig = withContext(Dispatchers.IO) {
            loadProfileConfig(pathInput, purposeInput, predecessorInput)
        }
        // A failure here shows the same configuration message.
        runtime.create(profile, password)
    } catch (_: Exception) {
        serviceError.value = "No se pudo leer la configuración pública del despacho."
    } finally {
        // Zeroing in finally wipes the caller's array on every outcome.
        password.fill(0)
    }
}
