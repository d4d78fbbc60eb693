/*
 * Turns each TraceField into a Compose row that matches its kind, with text formatting (sizes,
 * hex, summaries) left to TraceFormat. Byte values show as selectable monospace hex, with a copy
 * button only when the value is complete. Hidden fields show just a lock and a summary, and checks
 * show a status icon. A layout field becomes a strip of cells, one per segment, which a custom
 * MeasurePolicy sizes through TraceFormat.stripWidths and wraps into rows through packStrip.
 * Secret segments are hatched with diagonal stripes.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import org.veltetia.core.Segment
import org.veltetia.core.TraceField
import org.veltetia.core.TraceFormat

/** Minimum width of each strip cell. */
private val STRIP_MINIMUM = 24.dp
/**
 * Space between cells in a row and also between rows of the strip.
 */
private val STRIP_GAP = 2.dp

/**
 * Renders [field] in the style of its [TraceField] kind.
 */
@Composable
fun TraceFieldView(field: TraceField) {
    // The when is exhaustive over the TraceField kinds. A digest uses its algorithm as the
    // trailing label and is never treated as truncated, so it always gets a copy button.
    when (field) {
        is TraceField.Bytes -> HexField(field.name, TraceFormat.size(field.size), field.value, field.truncated)
        is TraceField.Digest -> HexField(field.name, field.algorithm, field.value, truncated = false)
        is TraceField.Hidden -> HiddenField(field)
        is TraceField.Text -> TextField(field)
        is TraceField.Check -> CheckField(field)
        is TraceField.Layout -> LayoutField(field)
    }
}

/**
 * Shows a field label, followed by an optional monospace note. A null trailing leaves out the
 * second Text entirely.
 */
@Composable
private fun FieldName(
    name: String,
    trailing: String?,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(name, style = MaterialTheme.typography.labelLarge)
        trailing?.let {
            Text(
                it,
                style = MaterialTheme.typography.labelMedium,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun HexField(
    name: String,
    trailing: String,
    value: ByteArray,
    truncated: Boolean,
) {
    // The display form is built from the same bytes that the copy button passes through
    // TraceFormat.plainHex.
    val hex = TraceFormat.hex(value)
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FieldName(name, trailing, Modifier.weight(1f))
            // The copy button appears only for untruncated values, so the clipboard never receives
            // a partial value.
            if (!truncated) {
                Hinted("Copiar") {
                    IconButton(
                        onClick = { copyToClipboard(TraceFormat.plainHex(value)) },
                        modifier = Modifier.size(32.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Filled.ContentCopy,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                }
            }
        }
        // For truncated values an ellipsis is appended to the hex to mark that bytes are missing.
        SelectionContainer {
            Text(
                if (truncated) "$hex …" else hex,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

@Composable
private fun HiddenField(field: TraceField.Hidden) {
    // One muted colour is shared by the lock icon and the summary so both read as secondary.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = SdocIcons.lock,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = muted,
        )
        // The weighted name takes the free space, which pushes the summary to the end of the row.
        Text(field.name, style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
        Text(
            TraceFormat.summary(field),
            fontFamily = FontFamily.Monospace,
            color = muted,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
private fun TextField(field: TraceField.Text) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(field.name, style = MaterialTheme.typography.labelLarge)
        Text(
            field.value,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun CheckField(field: TraceField.Check) {
    // The Triple picks icon, tint and spoken state together from field.ok. The state string is the
    // icon's contentDescription, so the result is not conveyed by colour alone.
    val (icon, tint, state) = if (field.ok) {
        Triple(SdocIcons.checkCircle, statusColors.verified.content, "Correcto")
    } else {
        Triple(SdocIcons.cancel, statusColors.alarm.content, "No coincide")
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = state,
            modifier = Modifier.size(18.dp),
            tint = tint,
        )
        Text(field.name, style = MaterialTheme.typography.labelLarge)
        // With no detail the row ends after the name, and nothing is right-aligned.
        field.detail?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.End,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * The physical strip for a [TraceField.Layout]: segments are sized by [TraceFormat.stripWidths] and
 * packed into rows by [packStrip].
 */
@Composable
private fun LayoutField(field: TraceField.Layout) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FieldName(name = field.name, trailing = TraceFormat.size(field.size))
        // Keyed on field, the policy is rebuilt only when the field changes, since the lambda
        // captures it for stripWidths.
        val policy = remember(field) {
            MeasurePolicy { measurables, constraints ->
                val natural = measurables.map { it.maxIntrinsicWidth(Int.MAX_VALUE) }
                val gap = STRIP_GAP.roundToPx()
                // Without a width bound the strip is as wide as all natural widths plus one gap
                // per cell.
                val available =
                    if (constraints.hasBoundedWidth) constraints.maxWidth else natural.sum() + gap * natural.size
                // Removes the n-1 gaps between n cells. For example, with 300 px available, a 2 px
                // gap and 4 cells, 294 px is left for segments. Zero cells gives no negative gap
                // count.
                val spaced = available - gap * (measurables.size - 1).coerceAtLeast(0)
                val widths = TraceFormat.stripWidths(field, spaced, STRIP_MINIMUM.roundToPx())
                // packStrip returns rows of entries carrying a measurable index and a width. Every
                // cell in a row is measured at a fixed height, which is the largest minimum
                // intrinsic height in that row at its assigned width.
                val rows = packStrip(natural, widths, available, gap).map { row ->
                    val height = row.maxOf { measurables[it.index].minIntrinsicHeight(it.width) }
                    row.map { measurables[it.index].measure(Constraints.fixed(it.width, height)) }
                }
                // Total height is the sum of row heights plus gaps between rows only. Each row's
                // height is read from its first cell, because all cells in a row share one height.
                val height = rows.sumOf { it.first().height } + gap * (rows.size - 1).coerceAtLeast(0)
                // The strip takes the full available width, whether or not the last row fills it.
                layout(available, height) {
                    var y = 0
                    for (row in rows) {
                        var x = 0
                        for (placeable in row) {
                            placeable.place(x, y)
                            x += placeable.width + gap
                        }
                        y += row.first().height + gap
                    }
                }
            }
        }
        // Each cell receives its segment index, which drives the alternating fill.
        Layout(
            content = {
                field.segments.forEachIndexed { index, segment -> SegmentCell(segment, index) }
            },
            modifier = Modifier.fillMaxWidth(),
            measurePolicy = policy,
        )
    }
}

@Composable
private fun SegmentCell(
    segment: Segment,
    index: Int,
) {
    val colors = MaterialTheme.colorScheme
    // Secret cells are always grey. Other cells alternate by index parity, so index 0 is
    // primaryContainer and index 1 is inversePrimary. The index counts secret segments too, so the
    // colours of two visible cells on either side of a secret one depend on their own positions.
    val container = if (segment.secret) {
        colors.surfaceVariant
    } else if (index % 2 == 0) {
        colors.primaryContainer
    } else {
        colors.inversePrimary
    }
    val content = if (segment.secret) colors.onSurfaceVariant else colors.onPrimaryContainer
    // The stripes are the outline colour at 35 percent opacity, so the label stays readable over
    // them.
    val stripes = colors.outline.copy(alpha = 0.35f)
    Row(
        modifier = Modifier
            .clip(MaterialTheme.shapes.extraSmall)
            .background(container)
            .then(if (segment.secret) Modifier.drawBehind { drawStripes(stripes) } else Modifier)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (segment.secret) {
            Icon(
                imageVector = SdocIcons.lock,
                contentDescription = "Oculto",
                modifier = Modifier.size(14.dp),
                tint = content,
            )
        }
        Column(verticalArrangement = Arrangement.Top) {
            Text(segment.label, style = MaterialTheme.typography.labelSmall, color = content)
            Text(
                TraceFormat.size(segment.size),
                style = MaterialTheme.typography.labelSmall,
                color = content,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

/** Diagonal hatching for secret layout cells. */
private fun DrawScope.drawStripes(color: Color) {
    // Every line rises 45 degrees from the bottom edge to the top edge, spanning the cell height
    // horizontally. Starting at minus the height makes the first line end at the top-left corner,
    // so the left edge is covered. For a cell 20 px tall, lines start at x = -20, then -14 at 6 px
    // spacing, until x reaches the width.
    val spacing = 6.dp.toPx()
    var x = -size.height
    while (x < size.width) {
        drawLine(
            color = color,
            start = Offset(x, size.height),
            end = Offset(x + size.height, 0f),
            strokeWidth = 1.dp.toPx(),
        )
        x += spacing
    }
}
