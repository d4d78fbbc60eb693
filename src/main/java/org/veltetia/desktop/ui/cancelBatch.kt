/*
 * Asks the controller to cancel its delivery batch; no input is passed along.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.SessionController

internal suspend fun cancelBatch(controller: SessionController) {
    controller.cancelDeliveryBatch()
}
