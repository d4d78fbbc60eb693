/*
 * Draws the trace row at a lazy-list index. Headings become FlowHeading, and steps become TraceRow
 * with their selection state and a click action.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class TraceListItemContent(
    private val items: List<TraceItem>,
    private val open: Long?,
    private val select: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        when (val item = items[index]) {
            is TraceItem.Heading -> FlowHeading(item.flow)
            is TraceItem.Step -> {
                val step = item.step
                // When open is null, no row is selected.
                val selected = step.id == open
                // Keying remember on select and item reuses one action across recompositions,
                // until either of them changes.
                val action = remember(select, item) { TraceSelectAction(select, item) }
                TraceRow(step, selected, action)
            }
        }
    }
}
