/*
 * Suspending action that forwards the controller to refreshCaseAdministration and returns once
 * that call completes.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.SessionController
import org.veltetia.core.refreshCaseAdministration

suspend fun refreshCaseAdministrationAction(controller: SessionController) {
    refreshCaseAdministration(controller)
}
