/*
 * Builds the desktop Compose UI for the crypto trace: a toggle button, frames that place a trace
 * panel beside or over the screen content, and the panel itself with its list of flow headings and
 * steps. Everything reads the CryptoTrace's enabled and steps flows through collectAsState, so
 * changes made anywhere recompose the toggle, the frame and the list. TraceFrame decides where the
 * panel goes. TracePanel keeps the expanded step id in local state and turns steps into list items
 * with traceItems. TraceList keeps keys in FollowKeys across recompositions to decide whether a
 * newly added last item scrolls into view.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import org.veltetia.core.CryptoTrace
import org.veltetia.core.TraceFlow

/**
 * Shared by the toggle's hint and the panel header, so both always show the same title.
 */
internal const val TRACE_TITLE = "Bitácora criptográfica"

/** Contextual icon for each flow heading in the trace panel. */
internal fun flowIcon(flow: TraceFlow): ImageVector = when (flow) {
    // The when has no else branch, so adding a TraceFlow constant stops compilation until it gets
    // an icon here.
    TraceFlow.INVITACION -> SdocIcons.personAdd
    TraceFlow.ALTA -> SdocIcons.shieldLock
    TraceFlow.APROBACION -> SdocIcons.verified
    TraceFlow.SESION -> SdocIcons.login
    TraceFlow.PUBLICAR -> SdocIcons.upload
    TraceFlow.ABRIR -> SdocIcons.lockOpenRight
    TraceFlow.FIRMA -> SdocIcons.draw
    TraceFlow.EVIDENCIA -> SdocIcons.factCheck
}

/** Toggle button that switches the crypto trace on and off. */
@Composable
fun TraceToggle(trace: CryptoTrace = CryptoTrace.shared) {
    // Collecting the flow lets the button update when the trace is switched off elsewhere, such as
    // by Escape or the panel's close button.
    val on by trace.enabled.collectAsState()
    val colors = MaterialTheme.colorScheme
    Hinted(TRACE_TITLE) {
        // selected always reflects trace.enabled, so the chip's look changes only after the flow
        // emits; the word names the placeholder icon.
        FilterChip(
            selected = on,
            onClick = { toggleTrace(trace) },
            label = { Text("Bitácora") },
            leadingIcon = { Icon(SdocIcons.key, contentDescription = null, Modifier.size(18.dp)) },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = colors.primaryContainer,
                selectedLabelColor = colors.primary,
            ),
        )
    }
}

/**
 * Frame with the trace toggle pinned to the top-right, above [content], which
 * is shown inside a [TraceFrame].
 */
@Composable
fun TraceStartFrame(
    trace: CryptoTrace = CryptoTrace.shared,
    initiallyOpen: Long? = null,
    content: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) { TraceToggle(trace) }
        // Measured after the toggle row, so fillMaxSize gets only the height the row leaves.
        TraceFrame(trace, initiallyOpen, content)
    }
}

/**
 * Wraps content and, while the trace is on, shows the panel in one of two places. When
 * traceOverlays(maxWidth) is false the panel is docked in the same Row and the content shrinks.
 * Otherwise it is drawn over the content at the right edge. Both placements use the same close
 * lambda, which turns the trace off.
 */
@Composable
fun TraceFrame(
    trace: CryptoTrace = CryptoTrace.shared,
    initiallyOpen: Long? = null,
    content: @Composable () -> Unit,
) {
    val on by trace.enabled.collectAsState()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // maxWidth comes from BoxWithConstraints, so the docked-or-overlay choice is recomputed
        // when the window is resized.
        val overlay = traceOverlays(maxWidth.value)
        // Escape closes the panel; onPreviewKeyEvent sees the keys on their way
        // down to the focused child.
        val close: () -> Unit = { trace.setEnabled(false) }
        // on is read through an updated state at each event, so the handler knows whether the
        // panel is visible.
        val escape = Modifier.onPreviewKeyEvent(TraceEscapeKey(overlay, close, rememberUpdatedState(on)))
        Row(Modifier.fillMaxSize().then(escape)) {
            // weight(1f) gives the content all the width the fixed 380dp docked panel leaves.
            Box(Modifier.weight(1f).fillMaxHeight()) { content() }
            if (on && !overlay) {
                // Docked beside the content.
                VerticalDivider()
                TracePanel(trace, initiallyOpen, overlay = false, close = close)
            }
        }
        // Placed after the Row inside the Box, so it is drawn on top of the content.
        if (on && overlay) {
            // Narrow window: the panel is drawn over the content.
            Row(Modifier.align(Alignment.CenterEnd).then(escape)) {
                VerticalDivider()
                TracePanel(trace, initiallyOpen, overlay = true, close = close)
            }
        }
    }
}

/**
 * open lives only while the panel is composed, so closing and reopening the trace resets the
 * expanded step to initiallyOpen.
 */
@Composable
private fun TracePanel(trace: CryptoTrace, initiallyOpen: Long?, overlay: Boolean, close: () -> Unit) {
    val steps by trace.steps.collectAsState()
    // Which step is expanded; starts at [initiallyOpen].
    var open by remember { mutableStateOf(initiallyOpen) }
    // The list and the toggle logic use shownOpen, never open directly, so the expanded id is
    // always checked against the current steps first.
    val shownOpen = openStillShown(open, steps)
    // Items are rebuilt only when a new steps list arrives, not on every recomposition.
    val items = remember(steps) { traceItems(steps) }
    val focus = remember { FocusRequester() }
    // In overlay mode the panel takes focus so Escape reaches the key handler.
    val focusMod = if (overlay) Modifier.focusRequester(focus).focusable() else Modifier
    // Runs once each time the overlay panel enters composition. runCatching keeps a failed focus
    // request from breaking the effect.
    if (overlay) LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Surface(
        Modifier.width(TRACE_PANEL_DP.dp).fillMaxHeight().then(focusMod),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        shadowElevation = if (overlay) 8.dp else 0.dp,
    ) {
        Column(Modifier.fillMaxSize()) {
            PanelHeader(clear = trace::clear, close = close)
            HorizontalDivider()
            // This check is required, because TraceList calls items.last(), which throws on an
            // empty list.
            if (items.isEmpty()) {
                EmptyState(SdocIcons.key, "Sin operaciones aún")
            } else {
                // The next open id is computed from shownOpen and the clicked step id by
                // toggleOpen.
                TraceList(items, shownOpen, select = { open = toggleOpen(shownOpen, it) })
            }
        }
    }
}

@Composable
private fun PanelHeader(clear: () -> Unit, close: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(TRACE_TITLE, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        HintedIconButton(SdocIcons.delete, "Limpiar", clear)
        HintedIconButton(SdocIcons.close, "Cerrar", close)
    }
}

/**
 * For example, if the open step is item 3 the list starts there. If no item matches, indexOfFirst
 * returns -1 and the list starts at lastIndex. rememberLazyListState uses this value only on first
 * composition.
 */
@Composable
private fun TraceList(items: List<TraceItem>, open: Long?, select: (Long) -> Unit) {
    // Start at the open step, or else at the most recent (bottom) item.
    val startAt = items.indexOfFirst { it is TraceItem.Step && it.step.id == open }
        .takeIf { it >= 0 } ?: items.lastIndex
    val state = rememberLazyListState(startAt)
    // Keys remembered across recompositions that decide whether a new item
    // pulls the view down.
    val follow = remember { FollowKeys(items.last().key) }
    // Track the key of the last visible item.
    LaunchedEffect(state) {
        // Keys that are not Strings become null here.
        snapshotFlow { state.layoutInfo.visibleItemsInfo.lastOrNull()?.key as? String }
            .collect { follow.lastVisible = it }
    }
    // When a new last item arrives, scroll to it if followsNewItems says so.
    val lastKey = items.last().key
    // Reruns only when the last item's key changes. previousLast is updated after the check, so
    // followsNewItems compares against the old last item and the old visible position.
    LaunchedEffect(lastKey) {
        if (lastKey == follow.previousLast) return@LaunchedEffect // no new item
        if (followsNewItems(items, follow.previousLast, follow.lastVisible)) {
            state.animateScrollToItem(items.lastIndex)
        }
        follow.previousLast = lastKey
    }
    // The list with a scrollbar overlaid on the panel's right edge, both driven
    // by the same state.
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            state = state,
            contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Stable keys let the lazy list keep its scroll position when items are added above or
            // below the viewport.
            items(items, key = { it.key }) { item ->
                when (item) {
                    is TraceItem.Heading -> FlowHeading(item.flow)
                    is TraceItem.Step -> TraceRow(item.step, open = item.step.id == open, toggle = { select(item.step.id) })
                }
            }
        }
        // Shares state with the LazyColumn, so dragging the thumb scrolls the list and scrolling
        // moves the thumb.
        VerticalScrollbar(
            rememberScrollbarAdapter(state),
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(end = 2.dp),
        )
    }
}

@Composable
internal fun FlowHeading(flow: TraceFlow) {
    val colors = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 10.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            flowIcon(flow),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.primary,
        )
        // The heading text comes from flowTitle, while the icon comes from flowIcon.
        Text(flowTitle(flow), color = colors.primary, style = MaterialTheme.typography.titleSmall)
    }
}
