/*
 * Finishes the delivery batch, declaring the given entries lost.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.SessionController

internal suspend fun completeBatch(
    controller: SessionController,
    lost: Set<String>,
) {
    controller.finishDeliveryInventory(lost)
}
