/*
 * Finishes the delivery batch; the second argument is true exactly when any lost entries are
 * given.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.SessionController

internal suspend fun completeBatch(
    controller: SessionController,
    lost: Set<String>,
) {
    controller.completeDeliveryBatch(
        lost,
        lost.isNotEmpty(),
    )
}
