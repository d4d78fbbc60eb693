/*
 * Creates a delivery batch from the source and target text fields, trimming surrounding whitespace
 * from each first.
 */
package org.veltetia.desktop.ui

import androidx.compose.runtime.MutableState
import org.veltetia.core.SessionController

internal suspend fun createBatch(
    controller: SessionController,
    source: MutableState<String>,
    target: MutableState<String>,
) {
    controller.createDeliveryBatch(source.value.trim(), target.value.trim())
}
