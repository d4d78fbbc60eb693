/*
 * Suspends the caller while it hands the controller to pollApprovals for one approvals poll.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.SessionController
import org.veltetia.core.pollApprovals

suspend fun autoRefreshApprovals1(controller: SessionController) {
    pollApprovals(controller)
}
