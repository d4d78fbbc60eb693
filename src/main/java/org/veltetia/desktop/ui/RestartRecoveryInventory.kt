/*
 * Restarts the recovery inventory on the session controller, using only the given recovery's id.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.RecoveryInfo
import org.veltetia.core.SessionController

suspend fun restartRecoveryInventory(controller: SessionController, recovery: RecoveryInfo) {
    controller.restartRecoveryInventory(recovery.id)
}
