/*
 * Asks the controller to continue its delivery batch, passing no arguments.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.SessionController

internal suspend fun continueBatch(controller: SessionController) {
    controller.createNextDeliveryBatch()
}
