/*
 * Shared Compose building blocks for the desktop screens: coloured status chips, case sharing-mode
 * labels, section headers, empty states, three button styles, selectable rows and radio rows, plus
 * a formatter for epoch-second timestamps. The three action buttons all render their label through
 * the same private icon-and-text content, so they look consistent. The rows and chips take their
 * colours from the Material colour scheme or from the status palette chosen by a Tone, so they
 * follow the active theme.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.veltetia.core.CaseItem

/**
 * StatusNote hides these texts, and only an exact, case-sensitive match hides one, so a reworded
 * message will appear.
 */
private val ROUTINE_MESSAGES = setOf(
    "Solicitudes autorizadas actualizadas.",
    "Casos autorizados actualizados.",
    "Casos y personas actualizados.",
)

/**
 * The pattern has no zone of its own; readableTime attaches one per call because an Instant cannot
 * supply day or hour fields without a zone. Month abbreviations come from the es-MX locale data.
 */
private val readableFormat = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.forLanguageTag("es-MX"))

@Composable
internal fun StatusChip(icon: ImageVector, text: String, tone: Tone) {
    val colors = MaterialTheme.colorScheme
    // The coloured tones use the same onContainer colour for text and icon, while NEUTRAL gives
    // the icon the dimmer onSurfaceVariant so that only its text stands out.
    val (container, content, iconTint) = when (tone) {
        Tone.VERIFIED -> statusColors.verified.let { Triple(it.container, it.onContainer, it.onContainer) }
        Tone.PENDING -> statusColors.pending.let { Triple(it.container, it.onContainer, it.onContainer) }
        Tone.ALARM -> statusColors.alarm.let { Triple(it.container, it.onContainer, it.onContainer) }
        Tone.NEUTRAL -> Triple(colors.surfaceContainerHighest, colors.onSurface, colors.onSurfaceVariant)
    }
    Surface(shape = MaterialTheme.shapes.small, color = container, contentColor = content) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the text beside it carries the meaning.
            Icon(icon, null, Modifier.size(16.dp), tint = iconTint)
            Text(text, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** Neutral chip naming a case's sharing mode. */
@Composable
internal fun CaseModeChip(case: CaseItem) {
    // Only the exact string "direct" counts as direct; any other value, including an unexpected
    // one, is shown as the joint policy.
    if (case.sharingMode == "direct") {
        StatusChip(SdocIcons.key, "Directo", Tone.NEUTRAL)
    } else {
        StatusChip(SdocIcons.group, jointPolicy(case), Tone.NEUTRAL)
    }
}

/**
 * For example, a threshold of 2 with three lawyer ids gives "Cliente + 2 de 3 abogados". The count
 * is the list size, so a repeated id is counted twice.
 */
internal fun jointPolicy(case: CaseItem): String =
    "Cliente + ${case.threshold} de ${case.lawyerPersonIds.size} abogados"

/** Icon-only form of CaseModeChip; the sharing mode is given as the icon's hint. */
@Composable
internal fun CaseModeIcon(case: CaseItem) {
    val direct = case.sharingMode == "direct"
    HintedIcon(if (direct) SdocIcons.key else SdocIcons.group, if (direct) "Directo" else jointPolicy(case))
}

@Composable
internal fun SectionHeader(
    title: String,
    enabled: Boolean,
    refresh: (() -> Unit)?,
    trailing: @Composable () -> Unit = {},
) {
    Row(modifier = Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        // The title's weight takes all remaining width, pushing the trailing content and the
        // refresh button to the right edge.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        // Trailing content always comes before the refresh button. A null refresh drops the button
        // entirely, and enabled affects only that button.
        trailing(); if (refresh != null) HintedIconButton(SdocIcons.refresh, "Actualizar", refresh, enabled)
    }
}

@Composable
internal fun StatusNote(message: String) {
    // Blank messages and routine confirmations render nothing at all, so no empty space is left
    // behind.
    if (message.isBlank() || message in ROUTINE_MESSAGES) return
    Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

@Composable
internal fun EmptyState(
    icon: ImageVector,
    title: String,
    action: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
        Arrangement.spacedBy(12.dp), Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(title, style = MaterialTheme.typography.titleMedium); action?.invoke()
    }
}

/**
 * A disabled primary button keeps the primary container colour instead of the default grey, with
 * its content at 62% alpha, so it still reads as the main action.
 */
@Composable
internal fun primaryButtonColors() = ButtonDefaults.buttonColors(
    disabledContainerColor = MaterialTheme.colorScheme.primaryContainer,
    disabledContentColor = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.62f),
)

@Composable
internal fun PrimaryAction(
    icon: ImageVector,
    text: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick, modifier = modifier, enabled = enabled,
        colors = primaryButtonColors(), contentPadding = ButtonDefaults.ButtonWithIconContentPadding,
    ) { ButtonContent(icon, text) }
}

@Composable
internal fun SecondaryAction(
    icon: ImageVector,
    text: String,
    enabled: Boolean,
    color: Color = Color.Unspecified,
    onClick: () -> Unit,
) {
    // Color.Unspecified means "use the defaults". Any other colour replaces only the content
    // colour and leaves the container and border as they are.
    OutlinedButton(
        onClick, enabled = enabled,
        colors = if (color == Color.Unspecified) ButtonDefaults.outlinedButtonColors()
        else ButtonDefaults.outlinedButtonColors(contentColor = color),
        contentPadding = ButtonDefaults.ButtonWithIconContentPadding,
    ) { ButtonContent(icon, text) }
}

@Composable
internal fun QuietAction(
    icon: ImageVector,
    text: String,
    enabled: Boolean = true,
    color: Color = Color.Unspecified,
    onClick: () -> Unit,
) {
    TextButton(
        onClick, enabled = enabled,
        colors = if (color == Color.Unspecified) ButtonDefaults.textButtonColors()
        else ButtonDefaults.textButtonColors(contentColor = color),
    ) { ButtonContent(icon, text) }
}

@Composable
private fun ButtonContent(icon: ImageVector, text: String) {
    // This is emitted inside the button's row, so the icon, a standard spacer and the text are
    // laid out left to right.
    Icon(icon, null, Modifier.size(ButtonDefaults.IconSize))
    Spacer(Modifier.width(ButtonDefaults.IconSpacing))
    Text(text)
}

@Composable
internal fun SelectableRow(
    selected: Boolean,
    enabled: Boolean,
    icon: ImageVector,
    select: (() -> Unit)?,
    trailing: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Selection is shown only through the container colour and its matching content colour.
    val color = if (selected) colors.secondaryContainer else colors.surfaceContainerLow
    val contentColor = if (selected) colors.onSecondaryContainer else colors.onSurface
    val body: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, null)
            // The weighted column holds the caller's content and fills the space between the
            // leading icon and the trailing slot.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
            trailing()
        }
    }
    // Without a select callback the row is a plain, non-clickable surface. Enabled is then
    // ignored, though selected still sets the colour.
    if (select == null) {
        Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = color, contentColor = contentColor) { body() }
    } else {
        Surface(
            selected = selected, onClick = select, modifier = Modifier.fillMaxWidth(), enabled = enabled,
            shape = MaterialTheme.shapes.medium, color = color, contentColor = contentColor,
        ) { body() }
    }
}

@Composable
internal fun ChoiceRow(selected: Boolean, enabled: Boolean, label: String, icon: ImageVector? = null, select: () -> Unit) {
    Row(
        Modifier.selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = select).padding(end = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected, null, Modifier.padding(12.dp), enabled = enabled)
        if (icon != null) Icon(icon, null, Modifier.padding(end = 8.dp).size(18.dp))
        Text(label)
    }
}

/**
 * The zone defaults to the system zone, so the same epoch value can display a different day or
 * hour on machines set to different zones.
 */
internal fun readableTime(epochSeconds: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    readableFormat.withZone(zone).format(Instant.ofEpochSecond(epochSeconds))

/** One fact of a detail view: a leading icon and its text. */
@Composable
fun FactRow(icon: ImageVector, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
