/*
 * Turns a ready invitation stage plus link text into a profile, then creates the session.
 */
package org.veltetia.desktop.ui

import androidx.compose.runtime.MutableState
import org.veltetia.core.ClientProblem
import org.veltetia.desktop.DesktopRuntime
import org.veltetia.desktop.InvitationIntake
import org.veltetia.desktop.InvitationStage

/** Crea la sesión con el perfil de la invitación y la contraseña local; la
 * contraseña se borra siempre al terminar. */
internal suspend fun submitInvitation(
    ready: InvitationStage.Ready?,
    runtime: DesktopRuntime,
    linkText: String,
    password: ByteArray,
    serviceError: MutableState<String?>,
) {
    try {
        val profile = ready?.let { InvitationIntake.profile(it, linkText) }
        // A null stage or profile silently creates nothing and sets no error.
        if (profile != null) runtime.create(profile, password)
    } catch (problem: ClientProblem) {
        serviceError.value = problem.message
    } finally {
        password.fill(0)
    }
}
