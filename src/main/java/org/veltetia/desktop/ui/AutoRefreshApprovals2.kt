/*
 * Suspending entry point that passes the controller unchanged to pollApprovals and returns when it
 * does.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.SessionController
import org.veltetia.core.pollApprovals

suspend fun autoRefreshApprovals2(controller: SessionController) {
    pollApprovals(controller)
}
