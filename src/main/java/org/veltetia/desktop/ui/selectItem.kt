/*
 * Selects a delivery item by passing only its id to the controller.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.DeliveryItemInfo
import org.veltetia.core.SessionController

internal suspend fun selectItem(
    controller: SessionController,
    item: DeliveryItemInfo,
) {
    controller.selectDeliveryItem(item.id)
}
