/*
 * Forwards the controller, the existing case item and the edited draft to updateCasePolicy in that
 * order, with no checks.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.CaseDraft
import org.veltetia.core.CaseItem
import org.veltetia.core.SessionController
import org.veltetia.core.updateCasePolicy

suspend fun updateCasePolicyAction(controller: SessionController, item: CaseItem, draft: CaseDraft) {
    updateCasePolicy(controller, item, draft)
}
