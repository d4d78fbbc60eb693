/*
 * Accepts one item by passing only its batch id and item id to the controller.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.DeliveryItemInfo
import org.veltetia.core.SessionController

internal suspend fun acceptItem(
    controller: SessionController,
    item: DeliveryItemInfo,
) {
    controller.acceptVerifiedShare(item.id)
}
