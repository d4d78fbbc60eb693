/*
 * Shows a dialog in which an operator authorizes or rejects a device enrollment. It lists who
 * asked, which device, the enrollment's state, purpose and expiry, and its signing fingerprint.
 * Small pure mappers turn the state, purpose, device class and person kind strings into icons,
 * Spanish labels and a Tone. EnrollmentReviewBody uses them to build header lines and chips.
 * EnrollmentReviewDialog wraps that body in an AlertDialog and reports the choice through decide:
 * true to authorize, false to reject.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.veltetia.core.EnrollmentCandidate
import org.veltetia.core.EnrollmentLabels
import org.veltetia.core.PendingEnrollment
import org.veltetia.core.PersonEntry
import org.veltetia.core.SigningFingerprint
import org.veltetia.desktop.PersonLabels

/*
 * Builds the display model for one enrollment request and compares it against a fresher candidate.
 * A review is built by one of the two factories, from either a stored pending enrollment or a live
 * candidate, and its derived properties turn the raw fields into fingerprint text and labels. A
 * later candidate with the same id can then be checked with differsFrom and confirmedBy to catch
 * changed keys or a state that is no longer pending approval.
 */
/**
 * Everything the screen shows about one enrollment request, with the person
 * already resolved to a display name.
 *
 * [of] has two sources: a stored pending enrollment, and a live candidate whose
 * person is looked up among the known people.
 */
data class EnrollmentReview(
    val id: String,
    val personName: String,
    /**
     * The person's declared kind, raw. Null when the review cannot resolve the
     * person.
     */
    val personKind: String?,
    val label: String,
    val deviceClass: String,
    val purpose: String,
    val state: String,
    val signingKeyHash: String,
    val receivingPublicKey: String,
    val expiresAt: Long,
) {
    /**
     * Short form of the signing key hash, computed on each read; fullFingerprint shows the same
     * hash in full.
     */
    val fingerprint: String get() = SigningFingerprint.short(signingKeyHash)

    /**
     * The full upper-cased hash split into lines of 16 characters, each line
     * grouped by 4 characters joined with a middle dot.
     */
    val fullFingerprint: List<String>
        get() = signingKeyHash.uppercase()
            .chunked(16)
            .map { it.chunked(4).joinToString("·") }

    /** Display label for the person's kind, or null when the kind is unknown. */
    val kindLabel: String? get() = personKind?.let { EnrollmentLabels.kind(it) }
    /**
     * Unlike kindLabel these are never null, because deviceClass and purpose are always present.
     */
    val classLabel: String get() = EnrollmentLabels.deviceClass(deviceClass)
    val purposeLabel: String get() = EnrollmentLabels.purpose(purpose)

    /**
     * True only for the same request id with a changed signing hash or receiving key; a null
     * candidate or a different id gives false. For example, a candidate with the same id and
     * signing hash but a new receiving key returns true.
     */
    fun differsFrom(candidate: EnrollmentCandidate?): Boolean =
        candidate != null &&
            candidate.id == id &&
            (candidate.signingKeyHash != signingKeyHash ||
                candidate.receivingPublicKey != receivingPublicKey)

    /**
     * Whether [candidate] is the request this review is about, still pending
     * approval and with the same keys as shown here.
     */
    fun confirmedBy(candidate: EnrollmentCandidate?): Boolean =
        candidate != null &&
            candidate.id == id &&
            candidate.state == "pending_approval" &&
            !differsFrom(candidate)

    companion object {
        // Copies every field across unchanged, so the stored name and kind are used without any
        // lookup.
        fun of(pending: PendingEnrollment): EnrollmentReview = EnrollmentReview(
            id = pending.id,
            personName = pending.personName,
            personKind = pending.personKind,
            label = pending.label,
            deviceClass = pending.deviceClass,
            purpose = pending.purpose,
            state = pending.state,
            signingKeyHash = pending.signingKeyHash,
            receivingPublicKey = pending.receivingPublicKey,
            expiresAt = pending.expiresAt,
        )

        fun of(
            candidate: EnrollmentCandidate,
            people: List<PersonEntry>,
            me: PersonEntry?,
        ): EnrollmentReview {
            // May be null when neither the list nor me matches the person id.
            val person = PersonLabels.find(candidate.personId, people, me)
            // With no match, the name falls back to the short id and personKind stays null, so
            // kindLabel is null too.
            return EnrollmentReview(
                id = candidate.id,
                personName = person?.displayName ?: PersonLabels.shortId(candidate.personId),
                personKind = person?.kind,
                label = candidate.label,
                deviceClass = candidate.deviceClass,
                purpose = candidate.purpose,
                state = candidate.state,
                signingKeyHash = candidate.signingKeyHash,
                receivingPublicKey = candidate.receivingPublicKey,
                expiresAt = candidate.expiresAt,
            )
        }
    }
}

/**
 * Returns the icon, label and tone for an enrollment state. The three issuing and challenge states
 * all show as approved with the verified tone. Any unlisted string falls to a neutral unknown
 * state instead of failing, so new server states still render.
 */
fun enrollmentState(state: String): Triple<ImageVector, String, Tone> =
    when (state) {
        "active" -> Triple(SdocIcons.checkCircleFilled, "Activa", Tone.VERIFIED)
        "expired" -> Triple(SdocIcons.cancel, "Vencida", Tone.ALARM)
        "rejected" -> Triple(SdocIcons.cancel, "Rechazada", Tone.ALARM)
        "canceled" -> Triple(SdocIcons.cancel, "Cancelada", Tone.NEUTRAL)
        "blocked" -> Triple(SdocIcons.warningFilled, "Bloqueada", Tone.ALARM)
        "issuing_challenge", "issuing_certificates", "challenge_ready" ->
            Triple(SdocIcons.checkCircle, "Aprobada", Tone.VERIFIED)
        "provisioning" -> Triple(SdocIcons.schedule, "En alta", Tone.PENDING)
        "pending_approval" -> Triple(SdocIcons.schedule, "Por aprobar", Tone.PENDING)

        "awaiting_recovery" -> Triple(SdocIcons.schedule, "Espera recuperación", Tone.PENDING)
        else -> Triple(SdocIcons.info, "Estado desconocido", Tone.NEUTRAL)
    }

/**
 * Only recover and replace get the pending tone, which sets them apart from other purposes.
 * Initial and unknown purposes stay neutral.
 */
fun purposeTone(purpose: String) =
    when (purpose) {
        "recover", "replace" -> Tone.PENDING
        else -> Tone.NEUTRAL
    }

/**
 * Unlisted purposes get the link icon, so an unexpected purpose string still shows a chip.
 */
fun purposeIcon(purpose: String): ImageVector =
    when (purpose) {
        "recover" -> SdocIcons.history
        "replace" -> SdocIcons.refresh
        "initial" -> SdocIcons.personAdd
        else -> SdocIcons.link
    }

/**
 * Only the exact lowercase string "android" gives the phone icon. Every other class, including
 * other spellings, shows a computer.
 */
fun deviceClassIcon(deviceClass: String): ImageVector =
    if (deviceClass == "android") SdocIcons.smartphone else SdocIcons.computer

/**
 * A null kind shows the plain person icon, the same as any kind other than "lawyer".
 */
fun personKindIcon(kind: String?): ImageVector =
    if (kind == "lawyer") SdocIcons.shield else SdocIcons.person

@Composable
fun EnrollmentReviewDialog(
    review: EnrollmentReview,
    confirmable: Boolean,
    mismatch: Boolean,
    enabled: Boolean,
    dismiss: () -> Unit,
    decide: (Boolean) -> Unit,
) {
    // Both buttons share one condition, so while confirmable is false neither authorize nor reject
    // can be pressed. Closing the dialog still works because it calls dismiss, not decide.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            PrimaryAction(
                SdocIcons.checkCircle,
                "Autorizar",
                enabled = enabled && confirmable,
            ) { decide(true) }
        },
        dismissButton = {
            SecondaryAction(
                SdocIcons.cancel,
                "Rechazar",
                enabled = enabled && confirmable,
                color = MaterialTheme.colorScheme.error,
            ) { decide(false) }
        },
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Autorizar este equipo", Modifier.weight(1f))
                HintedIconButton(
                    SdocIcons.close,
                    "Volver",
                    dismiss,
                )
            }
        },
        text = {
            Column(
                Modifier.widthIn(min = 360.dp).heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The column above caps its height at 460dp and scrolls, so expanding the full
                // keys does not grow the dialog past that height.
                EnrollmentReviewBody(review, mismatch)
            }
        },
    )
}

// Las altas a la espera de aprobación no muestran la insignia de estado.
fun showsStateChip(state: String): Boolean = state != "pending_approval"

@Composable
internal fun EnrollmentReviewBody(review: EnrollmentReview, mismatch: Boolean = false) {
    // Keying remember on review.id collapses the keys section whenever a different review is
    // shown. Recomposing the same review keeps the section's current open or closed state.
    var keys by remember(review.id) { mutableStateOf(false) }

    IconLine(
        personKindIcon(review.personKind),
        review.personName,
        review.kindLabel ?: "Persona",
        MaterialTheme.typography.titleMedium,
    )
    IconLine(
        deviceClassIcon(review.deviceClass),
        review.label,
        review.classLabel,
        MaterialTheme.typography.titleSmall,
    )
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The state chip is skipped for pending approval, so that state's mapping in
        // enrollmentState is never shown here.
        if (showsStateChip(review.state)) {
            val (icon, label, tone) = enrollmentState(review.state)
            StatusChip(icon, label, tone)
        }
        StatusChip(
            purposeIcon(review.purpose),
            review.purposeLabel,
            purposeTone(review.purpose),
        )
        StatusChip(
            SdocIcons.schedule,
            "Vence ${readableTime(review.expiresAt)}",
            Tone.NEUTRAL,
        )
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            SdocIcons.fingerprint,
            "Huella de firma",
            Modifier.size(32.dp),
        )
        // La huella se puede seleccionar y copiar.
        SelectionContainer {
            Text(
                review.fingerprint,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.headlineSmall,
            )
        }
    }

    // Mismatch comes from the caller and only adds a warning chip. The dialog's buttons still
    // depend only on enabled and confirmable.
    if (mismatch) {
        StatusChip(SdocIcons.warningFilled, "Huella distinta a la lista", Tone.ALARM)
    }

    QuietAction(
        if (keys) SdocIcons.expandLess else SdocIcons.expandMore,
        "Claves completas",
    ) {
        keys = !keys
    }
    // Both key blocks sit in one SelectionContainer, so a single selection can span the signature
    // and the public key.
    if (keys) {
        SelectionContainer {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                KeyBlock(SdocIcons.fingerprint, "Firma", review.fullFingerprint)
                // The public key string is cut into 22-character lines, and the last line holds
                // any remainder. For example, a 50-character key gives lines of 22, 22 and 6
                // characters. fullFingerprint is passed as it is, already split into lines.
                KeyBlock(SdocIcons.key, "Pública receptora", review.receivingPublicKey.chunked(22))
            }
        }
    }
}

@Composable
private fun KeyBlock(icon: ImageVector, caption: String, lines: List<String>) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            icon,
            caption,
            Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Column {
            lines.forEach { line ->
                Text(line, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun IconLine(icon: ImageVector, text: String, caption: String, style: TextStyle) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HintedIcon(icon, caption, MaterialTheme.colorScheme.primary, Modifier.size(24.dp))
        // The text is held to one line and ends in an ellipsis, so long names or labels never
        // wrap. The caption goes to HintedIcon rather than being printed beside the text.
        Text(text, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
