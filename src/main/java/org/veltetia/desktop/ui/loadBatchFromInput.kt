/*
 * Loads a delivery batch by the id typed into a text field, trimmed of surrounding whitespace.
 */
package org.veltetia.desktop.ui

import androidx.compose.runtime.MutableState
import org.veltetia.core.SessionController

internal suspend fun loadBatchFromInput(
    controller: SessionController,
    batchId: MutableState<String>,
) {
    controller.loadDeliveryBatch(batchId.value.trim())
}
