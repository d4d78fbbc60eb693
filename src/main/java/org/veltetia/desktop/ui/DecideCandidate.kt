/*
 * Sends an approve or reject decision for an enrollment candidate to the session controller.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.EnrollmentCandidate
import org.veltetia.core.SessionController

internal suspend fun decideCandidate(
    controller: SessionController,
    decided: EnrollmentCandidate,
    approve: Boolean,
) {
    // The candidate's signing key hash and receiving public key go along with its id.
    controller.decideEnrollment(decided.id, decided.signingKeyHash, decided.receivingPublicKey, approve)
}
