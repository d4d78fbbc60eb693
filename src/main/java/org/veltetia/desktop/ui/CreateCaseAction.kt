/*
 * Suspending action that hands the controller and case draft straight to createCase, with no
 * checks of its own.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.CaseDraft
import org.veltetia.core.SessionController
import org.veltetia.core.createCase

suspend fun createCaseAction(controller: SessionController, draft: CaseDraft) {
    createCase(controller, draft)
}
