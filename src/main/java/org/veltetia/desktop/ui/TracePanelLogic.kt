/*
 * Pure helpers for the trace side panel that hold no state of their own. Steps become heading and
 * step rows, and one card id is tracked as open across clicks and list changes. The window width
 * chooses between overlay and push layout, the scroll position decides auto-follow, and strip
 * cells are packed into lines that each fill the full width.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.CryptoTrace
import org.veltetia.core.TraceFlow
import org.veltetia.core.TraceStep

/** Panel width in dp. */
internal const val TRACE_PANEL_DP = 380

/** Windows at least this wide push the content aside instead of being covered by the panel. */
internal const val TRACE_PUSH_MIN_DP = 1100

/** Spanish heading for a flow group. */
internal fun flowTitle(flow: TraceFlow): String = when (flow) {
    TraceFlow.INVITACION -> "Invitación"
    TraceFlow.ALTA -> "Alta"
    TraceFlow.APROBACION -> "Aprobación"
    TraceFlow.SESION -> "Sesión"
    TraceFlow.PUBLICAR -> "Publicar"
    TraceFlow.ABRIR -> "Abrir"
    TraceFlow.FIRMA -> "Firma"
    TraceFlow.EVIDENCIA -> "Evidencia"
}

/**
 * Groups an ordered trace into rows: a flow-group heading in front of every step whose flow
 * differs from the previous step's, steps kept in their given order.
 */
internal fun traceItems(steps: List<TraceStep>): List<TraceItem> {
    val items = ArrayList<TraceItem>()
    // Starting from null gives the first step a heading, and an empty list yields no rows. A flow
    // that returns after another flow gets a new heading: ALTA, ALTA, SESION, ALTA gives three
    // headings.
    var lastFlow: TraceFlow? = null
    for (step in steps) {
        if (step.flow != lastFlow) {
            items.add(TraceItem.Heading(step.flow, step.id))
            lastFlow = step.flow
        }
        items.add(TraceItem.Step(step))
    }
    return items
}

/** Accordion rule: opening a card closes the previous one; reopening the open card closes it. */
internal fun toggleOpen(open: Long?, clicked: Long): Long? =
    if (open == clicked) null else clicked

/** Keeps the open card only while a step with its id is still in the list. */
internal fun openStillShown(open: Long?, steps: List<TraceStep>): Long? =
    open?.takeIf { id -> steps.any { it.id == id } }

/** Whether the open trace panel covers the content instead of pushing it (narrow windows). */
internal fun traceOverlays(windowWidthDp: Float): Boolean = windowWidthDp < TRACE_PUSH_MIN_DP

/** Flips the trace capture flag. */
internal fun toggleTrace(trace: CryptoTrace) {
    trace.setEnabled(!trace.enabled.value)
}

/**
 * Whether the list should keep following new items: always when either key is missing or the
 * previous last item is no longer in the list, otherwise only when the last visible item is at
 * or after the previous last item.
 */
internal fun followsNewItems(
    items: List<TraceItem>,
    previousLastKey: String?,
    lastVisibleKey: String?,
): Boolean {
    if (previousLastKey == null || lastVisibleKey == null) return true
    // indexOfFirst returns -1 when no item has the key. With duplicate keys the first match wins.
    val tailIndex = items.indexOfFirst { it.key == previousLastKey }
    if (tailIndex < 0) return true
    val lastVisibleIndex = items.indexOfFirst { it.key == lastVisibleKey }
    // If the previous tail sat at index 5, a last visible index of 5 keeps following, while 3
    // means the view was scrolled up.
    return lastVisibleIndex >= tailIndex
}

/**
 * Packs strip cells in order into lines of at most [total] width with [gap] between cells. Each
 * cell wants the larger of its natural and share width, clamped to [total]; a line's spare width
 * is shared by its cells in proportion to width, and the last cell takes the rounding rest so
 * every line fills [total] exactly.
 *
 * @param natural each cell's measured natural width.
 * @param shares each cell's allocated width.
 */
internal fun packStrip(
    natural: List<Int>,
    shares: List<Int>,
    total: Int,
    gap: Int,
): List<List<StripCell>> {
    // Share 80 with natural 100 and total 300 gives 100, and natural 400 is clamped to 300, so any
    // single cell fits on a fresh line.
    val widths = natural.indices.map { shares[it].coerceAtLeast(natural[it]).coerceAtMost(total) }
    val lines = ArrayList<MutableList<Int>>()
    var lineStart = 0
    for (i in widths.indices) {
        val current = lines.lastOrNull()
        // The gap is added only before a cell that joins a line, because a new line starts at the
        // bare width of its first cell.
        val prospective = lineStart + gap + widths[i]
        if (current != null && prospective <= total) {
            current.add(i)
            lineStart = prospective
        } else {
            lines.add(mutableListOf(i))
            lineStart = widths[i]
        }
    }
    return lines.map { line ->
        val lineWidths = line.map { widths[it] }
        val slack = total - lineWidths.sum() - gap * (line.size - 1)
        // Integer division rounds down. With total 200, gap 10 and widths 100 and 60, slack is 30
        // and raw becomes 118 and 71.
        val raw = lineWidths.map { it + slack * it / lineWidths.sum().coerceAtLeast(1) }.toMutableList()
        // In that example the last cell gets 200 - 189 - 10 = 1 more and becomes 72.
        raw[raw.lastIndex] += total - raw.sum() - gap * (line.size - 1)
        line.mapIndexed { pos, index -> StripCell(index, raw[pos]) }
    }
}
