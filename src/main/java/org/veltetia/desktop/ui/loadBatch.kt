/*
 * Loads a delivery batch by passing an existing batch object's id, with no trimming applied.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.DeliveryBatchInfo
import org.veltetia.core.SessionController

internal suspend fun loadBatch(
    controller: SessionController,
    batch: DeliveryBatchInfo,
) {
    controller.loadDeliveryBatch(batch.id)
}
