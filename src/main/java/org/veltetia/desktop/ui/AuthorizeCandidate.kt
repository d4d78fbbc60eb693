/*
 * Forwards a recovery authorization for a candidate's id and chosen sources to the session
 * controller.
 */
package org.veltetia.desktop.ui

import androidx.compose.runtime.MutableState
import org.veltetia.core.EnrollmentCandidate
import org.veltetia.core.SessionController

internal suspend fun authorizeCandidate(
    controller: SessionController,
    candidate: EnrollmentCandidate,
    sources: Set<String>,
    identified: MutableState<Boolean>,
) {
    // The identified flag's current value is read once, when this call is made.
    controller.authorizeRecovery(
        candidate.id,
        sources,
        identified.value,
    )
}
