/*
 * Draws one trace step as a card whose header row shows a status icon, the title, an optional
 * duration and the primitive. Clicking the header calls the caller's `toggle`; the caller owns
 * `open` and passes the new value back in. When collapsed, the card lists short summaries of the
 * first fields. When open, it shows a divider and the full detail: an optional standard chip plus
 * every field.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.veltetia.core.TraceFormat
import org.veltetia.core.TraceStatus
import org.veltetia.core.TraceStep

/**
 * Caps how many field summaries the collapsed card shows; `take` clamps to the list size, so a
 * step with one field shows one summary and a step with none shows none.
 */
private const val SUMMARY_FIELDS = 2

/**
 * One row of a trace: a compact summary that toggles an inline expansion
 * showing the step's details.
 */
@Composable
fun TraceRow(step: TraceStep, open: Boolean, toggle: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // The background switches to a stronger container colour while open, which sets an expanded
    // card apart from its collapsed neighbours.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = if (open) colors.surfaceContainerHighest else colors.surfaceContainer,
    ) {
        Column {
            // Only this header row is clickable, so clicks inside the expanded detail below never
            // collapse the card.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button, onClick = toggle)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                StatusIcon(step.status)
                // `weight(1f)` gives the text column all the width the icon leaves, so long text
                // wraps instead of pushing the icon.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    StepHeadline(step)
                    Text(
                        text = step.primitive,
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Summaries appear only when collapsed, because the open card's detail already
                    // renders every field in full and would otherwise show the first two twice.
                    if (!open) {
                        step.fields.take(SUMMARY_FIELDS).forEach { field ->
                            FieldSummary(field.name, TraceFormat.summary(field))
                        }
                    }
                }
            }
            if (open) {
                HorizontalDivider(color = colors.outlineVariant)
                StepDetail(step)
            }
        }
    }
}

@Composable
private fun StepHeadline(step: TraceStep) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The weighted title takes the free width, so the duration stays at the row's end and long
        // titles wrap beside it.
        Text(
            text = step.title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
        )
        // Steps with no measured duration (null) show no duration text at all.
        step.durationMicros?.let { micros ->
            Text(
                text = TraceFormat.duration(micros),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

@Composable
private fun FieldSummary(name: String, summary: String) {
    // `FlowRow` lets a long summary wrap onto the next line under the name rather than being
    // clipped on narrow cards.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = name,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            text = summary,
            style = MaterialTheme.typography.labelSmall,
            fontFamily = FontFamily.Monospace,
        )
    }
}

@Composable
private fun StatusIcon(status: TraceStatus) {
    // `when` used as an expression must cover every `TraceStatus` constant, so a new status will
    // not compile until it gets an icon, tint and label here; the label becomes the icon's
    // screen-reader description.
    val (icon, tint, name) = when (status) {
        TraceStatus.DONE -> Triple(SdocIcons.checkCircle, statusColors.verified.content, "Hecho")
        TraceStatus.WAITING -> Triple(SdocIcons.schedule, statusColors.pending.content, "En espera")
        TraceStatus.FAILED -> Triple(SdocIcons.cancel, statusColors.alarm.content, "Falló")
    }
    Icon(
        imageVector = icon,
        contentDescription = name,
        modifier = Modifier.size(20.dp),
        tint = tint,
    )
}

@Composable
private fun StepDetail(step: TraceStep) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The chip appears only when the step has a standard, and the fields then follow in list
        // order.
        step.standard?.let { StandardChip(it) }
        step.fields.forEach { TraceFieldView(it) }
    }
}

@Composable
private fun StandardChip(standard: String) {
    val colors = MaterialTheme.colorScheme
    Surface(
        shape = MaterialTheme.shapes.extraSmall,
        color = colors.surfaceContainerLow,
    ) {
        Text(
            text = standard,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
