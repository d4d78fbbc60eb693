/*
 * Forwards a chosen item's batch id, item id and target device to the controller's delivery step.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.DeliveryItemInfo
import org.veltetia.core.SessionController

internal suspend fun deliverItem(
    controller: SessionController,
    item: DeliveryItemInfo,
) {
    controller.transferReceivedShare(item.id)
}
