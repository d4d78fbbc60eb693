/*
 * Selects a case on the controller by passing only the item's id.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.CaseItem
import org.veltetia.core.SessionController

internal suspend fun selectCaseItem(controller: SessionController, case: CaseItem) {
    controller.selectCase(case.id)
}
