/*
 * Forwards a recovery authorization for a candidate's id and chosen sources to the session
 * controller.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.EnrollmentCandidate
import org.veltetia.core.SessionController

internal suspend fun authorizeCandidate(
    controller: SessionController,
    candidate: EnrollmentCandidate,
    sources: Set<String>,
    identified: Boolean,
) {
    // The identified flag is the value the confirmation captured.
    controller.authorizeRecovery(
        candidate.id,
        sources,
        identified,
    )
}
