/*
 * Hands the password to unlock without zeroing it here, unlike create.
 */
package org.veltetia.desktop.ui

import org.veltetia.desktop.DesktopRuntime

/** Abre el perfil local con la contraseña dada. */
internal suspend fun unlockRuntime(
    runtime: DesktopRuntime,
    password: ByteArray,
) {
    runtime.unlock(password)
}
