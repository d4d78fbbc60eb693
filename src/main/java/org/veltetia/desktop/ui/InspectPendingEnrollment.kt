/*
 * Asks the session controller to inspect the enrollment named by a pending item's id.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.PendingEnrollment
import org.veltetia.core.SessionController

internal suspend fun inspectPendingEnrollment(controller: SessionController, item: PendingEnrollment) {
    controller.inspectEnrollment(item.id)
}
