/*
 * Renders the endorsement (signature) screen for one document version and turns an endorsement
 * snapshot into chips, banners and signer cards. SignaturesScreen collects the controller's
 * document, session and case flows, picks a target version, refreshes and polls its endorsements,
 * and hands everything to SignaturesContent. SignaturesContent shows the status card only for a
 * snapshot that matches the target, and offers signing only on the version opened in this session.
 * Badge, signer and certificate states come from shared helpers, so the overall badge, the alarm
 * count and each signer card classify a signer the same way.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import java.time.ZoneId

import org.veltetia.core.CaseAdminView
import org.veltetia.core.DocumentView
import org.veltetia.core.EndorsementRoles
import org.veltetia.core.EndorsementSignerInfo
import org.veltetia.core.EndorsementStatus
import org.veltetia.core.SessionController
import org.veltetia.core.refreshEndorsements
import org.veltetia.core.pollEndorsements
import org.veltetia.desktop.PersonLabels

/** Endorsement screen, rendered from [DocumentView.endorsement] only.
 *  The divergence alarm reads only the snapshot's `divergence` flag. */
private const val DIFFERENT_CONTENT = "Contenido distinto"

@Composable
fun SignaturesScreen(
    controller: SessionController,
    selectedVersion: VersionRef?,
    select: (VersionRef) -> Unit,
    openInCases: (VersionRef?) -> Unit,
) {
    // Each flow is collected as Compose state, so any change in documents, session or cases
    // recomposes the whole screen and recomputes the target.
    val view by controller.documents.collectAsState()
    val session by controller.state.collectAsState()
    val cases by controller.cases.collectAsState()
    val act = rememberControllerAction(controller)
    // Actions are enabled only when the session is authenticated and not busy; this flag becomes
    // `enabled` in the content below.
    val sessionIdle = !session.busy && session.authenticated
    // Only the document id and version of the opened version are kept, so it compares equal to a
    // VersionRef chosen elsewhere.
    val openedHere = view.openedVersion?.let { VersionRef(it.documentId, it.version) }
    // An explicitly chosen version wins over the one that is open.
    val target = selectedVersion ?: openedHere

    // Refresh the signature view when the target version changes or
    // the session becomes authenticated.
    LaunchedEffect(target, session.authenticated) {
        // The effect is keyed on both values: it reruns on a new target and again once
        // authentication arrives; without authentication it does nothing.
        target?.let { if (session.authenticated) controller.refreshEndorsements(it.documentId, it.version) }
    }
    if (target != null) {
        // Poll the endorsements of the target at the screen's interval.
        val interval = signaturesInterval(view, target, cases.me?.personId)
        // Polling is set up only while a target exists and restarts when the target or interval
        // changes.
        AutoRefreshEffect(controller, interval, target) {
            pollEndorsements(target.documentId, target.version)
        }
    }
    // The evidence slot is a lambda so SignaturesContent can place the export button without
    // holding the controller itself.
    SignaturesContent(
        view = view,
        cases = cases,
        enabled = sessionIdle,
        selectedVersion = selectedVersion,
        select = select,
        act = act,
        openInCases = openInCases,
        evidence = { shown ->
            EvidenceExportButton(controller, shown, sessionIdle)
        },
    )
}

/**
 * Stateless apart from the sign-confirmation flag: every action goes through `act`, which runs a
 * suspend block against the controller.
 */
@Composable
fun SignaturesContent(
    view: DocumentView,
    cases: CaseAdminView,
    enabled: Boolean,
    selectedVersion: VersionRef?,
    select: (VersionRef) -> Unit,
    act: (suspend SessionController.() -> Unit) -> Unit,
    openInCases: (VersionRef?) -> Unit = {},
    evidence: @Composable (VersionRef) -> Unit,
) {
    // Local to this composable; it controls whether the confirmation dialog is shown and resets
    // when the screen leaves composition.
    var confirmSign by remember { mutableStateOf(false) }
    val openedHere = view.openedVersion?.let { VersionRef(it.documentId, it.version) }
    // Derived the same way as in SignaturesScreen, so this content picks the same target when it
    // is used on its own.
    val target = selectedVersion ?: openedHere

    // Without a target the refresh action is null, since there is no version to refresh.
    SectionHeader(
        "Firmas de conformidad", enabled,
        target?.let { { act { refreshEndorsements(it.documentId, it.version) } } },
    )
    StatusNote(view.message)
    // Unsent endorsements show a count chip plus a retry action, e.g. 2 pending reads "2 por
    // enviar"; with zero nothing is shown.
    if (view.pendingEndorsements > 0) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            StatusChip(
                SdocIcons.schedule,
                "${view.pendingEndorsements} por enviar",
                Tone.PENDING,
            )
            QuietAction(
                SdocIcons.upload, "Reintentar envío", enabled,
                onClick = { act { resendEndorsements() } },
            )
        }
    }
    // Another version is selected than the one that is open: offer to
    // jump back to the open one.
    if (openedHere != null && openedHere != target) {
        QuietAction(
            SdocIcons.description, "Ver la versión abierta aquí",
            onClick = { select(openedHere) },
        )
    }

    when {
        // Nothing to operate on: this screen never opens a version by itself.
        target == null -> {
            EmptyState(SdocIcons.draw, "Sin versión elegida") {
                SecondaryAction(
                    SdocIcons.folder, "Ir a Expedientes", enabled = true,
                    onClick = { openInCases(null) },
                )
            }
            SignatureScope()
        }
        else -> {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The back button names the case it returns to when one is known.
                val back = caseCode(target.documentId, view)?.let { "Volver a $it" }
                    ?: "Volver a Expedientes"
                HintedIconButton(
                    SdocIcons.arrowBack,
                    back,
                    onClick = { openInCases(target) },
                )
                Text(
                    versionName(target.documentId, target.version, view),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // A snapshot for another document or version is ignored, so a stale snapshot never
            // shows under the wrong title.
            view.endorsement?.takeIf { it.documentId == target.documentId && it.version == target.version }
                ?.let { EndorsementStatusCard(it, cases) }
            // Signing and evidence export are only offered on the version
            // that is open in the current session.
            val liveOpenRef = view.openedVersion?.takeIf {
                it.documentId == target.documentId && it.version == target.version && it.intent == "open"
            }
            val endorsement = view.endorsement?.takeIf {
                it.documentId == target.documentId && it.version == target.version
            }
            // The current user has signed if any signed entry carries their person id; with no
            // known user this is always false.
            val alreadySigned = endorsement != null && endorsement.signers.any {
                it.signed && it.personId == cases.me?.personId
            }
            // Example: a snapshot exists, the user has not signed and completeVerified is false,
            // so stillToSign is true; if any of these fails the sign buttons are hidden.
            val stillToSign = endorsement != null && !alreadySigned && !endorsement.completeVerified
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // On the live version the user can sign here and export evidence. On any other
                // version only a redirect to Expedientes is offered, and only when signing is
                // pending or the content diverges.
                if (liveOpenRef != null) {
                    if (stillToSign) {
                        PrimaryAction(
                            SdocIcons.draw,
                            "Firmar documento",
                            enabled = enabled && endorsement?.canSign == true,
                            onClick = { confirmSign = true },
                        )
                    }
                    evidence(target)
                } else if (stillToSign || endorsement?.divergence == true) {
                    // A version that is not the open one is opened from
                    // Expedientes, with this version already chosen.
                    val primaryLabel = if (endorsement?.divergence == true) "Abrir para exportar evidencia"
                        else "Abrir para firmar"
                    PrimaryAction(
                        SdocIcons.lockOpenRight,
                        primaryLabel,
                        enabled = true,
                        onClick = { openInCases(target) },
                    )
                }
            }
            // The dialog checks `enabled` and canSign again, because either can change while it is
            // open.
            if (confirmSign) {
                ConfirmOperation(
                    title = "Firmar conformidad",
                    confirmLabel = "Firmar con este equipo",
                    enabled = enabled && endorsement?.canSign == true,
                    onDismiss = { confirmSign = false },
                    onConfirm = {
                        confirmSign = false
                        act { confirmSignature() }
                    },
                ) {
                    // Name the version being signed before the explanation.
                    FactRow(
                        SdocIcons.description,
                        versionName(target.documentId, target.version, view),
                    )
                    Text(
                        "Firmará con la clave de este equipo la conformidad con el " +
                            "contenido que abrió y autenticó. La firma queda registrada " +
                            "en el servidor y no se puede retirar.",
                    )
                }
            }
            SignatureScope()
        }
    }
}

/** The badge for an endorsement snapshot: icon, text and tone. */
fun endorsementBadge(status: EndorsementStatus): Triple<ImageVector, String, Tone> {
    // Only signers whose signature is both present and verified count toward the "n/m" and "n de
    // m" figures.
    val verified = status.signers.count { it.signed && it.verified }
    // Only divergence or a mode mismatch produces alarm text; divergence is checked first, so when
    // both are set the text is the divergence one.
    val alarmText = when {
        status.divergence -> "Contenidos distintos"
        status.modeMismatch -> "Modo de reparto contradictorio"
        else -> null
    }
    // Branch order matters. Example: divergence plus one signer with a revoked certificate gives
    // two causes and "Verificación fallida"; divergence alone gives one cause, so the divergence
    // branch wins with a pending tone; a mode mismatch alone gives an alarm chip.
    return when {
        // Several distinct causes compress to one chip; the banner names them all.
        alarmText != null && alarmCauses(status) > 1 ->
            Triple(SdocIcons.cancel, "Verificación fallida", Tone.ALARM)
        status.divergence -> Triple(SdocIcons.warningFilled, "Contenidos distintos", Tone.PENDING)
        alarmText != null -> Triple(SdocIcons.warningFilled, alarmText, Tone.ALARM)
        // Complete verification reads as verified only without a certificate notice; with a notice
        // the next branch shows "Certificado no vigente".
        status.completeVerified && status.certificateNotice == null ->
            Triple(SdocIcons.verifiedFilled, "$verified/${status.signers.size}", Tone.VERIFIED)
        // A certificate that is no longer valid reads as pending, not as alarm.
        status.certificateNotice != null ->
            Triple(SdocIcons.warning, "Certificado no vigente", Tone.PENDING)
        else -> Triple(SdocIcons.schedule, "Pendiente · $verified de ${status.signers.size}", Tone.PENDING)
    }
}

/** How many distinct alarm causes the signers and the snapshot carry. */
private fun alarmCauses(status: EndorsementStatus): Int {
    // Causes are collected as strings in a set, so the same cause from several signers or from the
    // snapshot flag counts only once.
    val causes = buildSet {
        status.signers.forEach { signer ->
            listOfNotNull(signerState(signer), certificateState(signer).takeIf { signer.signed && signer.verified })
                .filter { it.third == Tone.ALARM || it.second == DIFFERENT_CONTENT }
                .forEach { add(it.second) }
        }
        if (status.divergence) add(DIFFERENT_CONTENT)
        if (status.modeMismatch) add("Modo de reparto contradictorio")
    }
    return causes.size
}

@Composable
private fun EndorsementStatusCard(
    status: EndorsementStatus,
    cases: CaseAdminView,
) {
    // The card reuses the badge, so its chip and banner title always match the badge shown
    // elsewhere for the same snapshot.
    val (icon, label, tone) = endorsementBadge(status)
    // The problem text is left out when the divergence already says it.
    val alarms = listOfNotNull(
        status.problem?.takeIf { !status.divergence },
        status.certificateNotice,
    )

    when {
        // Divergence or a mode mismatch turns the chip into a full banner; the detail lines are
        // the same alarms list.
        status.divergence || status.modeMismatch ->
            AlarmBanner(icon, label, tone, alarms)
        else -> {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StatusChip(icon, label, tone)
                // The sharing mode is only shown while the endorsement is unfinished.
                if (tone != Tone.VERIFIED) VersionModeChip(status.sharingMode)
            }
            alarms.forEach { ErrorLine(it) }
        }
    }

    // Signer cards follow the banner or chip in the order the snapshot lists them.
    status.signers.forEach { signer ->
        Card(modifier = Modifier.fillMaxWidth()) {
            SignerCard(signer, cases)
        }
    }
}

/** An alarm as a filled surface with icon, title and detail lines. */
@Composable
private fun AlarmBanner(icon: ImageVector, title: String, level: Tone, lines: List<String>) {
    // Pending keeps its own colors here, as in the chips.
    val container = if (level == Tone.PENDING) statusColors.pending.container
        else statusColors.alarm.container
    // Every tone other than pending, including verified or neutral, gets the alarm colors here.
    val content = if (level == Tone.PENDING) statusColors.pending.onContainer
        else statusColors.alarm.onContainer
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = container,
        contentColor = content,
        shape = MaterialTheme.shapes.medium,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The icon has no content description because the title text beside it says the same
            // thing.
            Icon(icon, contentDescription = null, tint = content)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                lines.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
            }
        }
    }
}

/** The sharing mode of the version as a neutral chip. */
@Composable
private fun VersionModeChip(sharingMode: String) {
    // Any mode other than exactly "direct", including an empty or unknown value, shows as
    // "Conjunto".
    if (sharingMode == "direct") {
        StatusChip(SdocIcons.key, "Directo", Tone.NEUTRAL)
    } else {
        StatusChip(SdocIcons.group, "Conjunto", Tone.NEUTRAL)
    }
}

// One signer's state as an icon, a word and a tone.
fun signerState(signer: EndorsementSignerInfo): Triple<ImageVector, String, Tone> = when {
    // Checks run from most basic to most specific: an unsigned signer is pending whatever else is
    // set, and a failed verification is an alarm before any content comparison.
    !signer.signed -> Triple(SdocIcons.schedule, "Pendiente", Tone.PENDING)
    !signer.verified -> Triple(SdocIcons.cancel, "Firma no válida", Tone.ALARM)
    // A content mismatch is shown with a pending tone, not an alarm; the badge still counts it as
    // a cause through its text.
    signer.matchesLocal == false -> Triple(SdocIcons.warningFilled, DIFFERENT_CONTENT, Tone.PENDING)
    signer.matchesLocal == true -> Triple(SdocIcons.verifiedFilled, "Verificada", Tone.VERIFIED)
    // Signed and valid, but no local comparison is available.
    else -> Triple(SdocIcons.checkCircle, "Firma válida", Tone.VERIFIED)
}

/** The certificate dimension as its own chip, independent of the
 *  signature: only a revoked or expired certificate is named. */
private fun certificateState(
    signer: EndorsementSignerInfo,
): Triple<ImageVector, String, Tone>? =
    when (signer.certificateStatus) {
        // Only these two status codes produce a chip; any other value, known or not, yields null
        // and shows nothing.
        2 ->
            Triple(SdocIcons.cancel, "Certificado revocado", Tone.ALARM)
        3 ->
            Triple(SdocIcons.cancel, "Certificado vencido", Tone.ALARM)
        else -> null
    }

@Composable
private fun SignerCard(signer: EndorsementSignerInfo, cases: CaseAdminView) {
    // The role is compared with the names EndorsementRoles gives for 1 and 2; any other role
    // string is shown as it is.
    val isClient = signer.role == EndorsementRoles.name(1)
    val roleLabel = if (isClient) {
        "Cliente"
    } else if (signer.role == EndorsementRoles.name(2)) {
        "Abogado responsable"
    } else {
        signer.role
    }
    // The name first, the short id as secondary detail.
    val (signerName, signerId) = signerIdentity(signer, cases)
    Row(
        modifier = Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HintedIcon(
            icon = if (isClient) SdocIcons.person else SdocIcons.shield,
            description = roleLabel,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(24.dp),
        )
        // The weighted column takes the spare width, which pushes the chips to the end of the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(signerName, style = MaterialTheme.typography.titleSmall)
                signerId?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
            signerTimeLabel(signer)?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The certificate chip comes before the signature state, and only
        // for a signature that verified.
        if (signer.signed && signer.verified) {
            // Certificate chips appear only for signatures that verified, as in alarmCauses, so a
            // bad certificate on an invalid signature is not reported twice.
            certificateState(signer)?.let { (icon, label, tone) ->
                StatusChip(icon, label, tone)
            }
        }
        // Verified states, with or without a local comparison, become a small tinted icon; pending
        // and alarm states stay as chips.
        val (icon, label, tone) = signerState(signer)
        // Success is a quiet glyph; every other state keeps its chip.
        if (tone == Tone.VERIFIED) {
            HintedIcon(
                icon = icon,
                description = label,
                tint = statusColors.verified.content,
                modifier = Modifier.size(24.dp),
            )
        } else {
            StatusChip(icon, label, tone)
        }
    }
}

/** Name first, short id second; the id is dropped when it equals the name. */
fun signerIdentity(
    signer: EndorsementSignerInfo,
    cases: CaseAdminView,
): Pair<String, String?> {
    // The short id is always computed, even when a display name exists, so it can appear as the
    // secondary label.
    val shortId = PersonLabels.shortId(signer.personId)
    // The server-supplied name wins; the case registry covers a blank one.
    val name = signer.displayName?.takeIf { it.isNotBlank() }
        ?: personName(signer.personId, cases)
    // When the resolved name equals the short id, the id is dropped (null) so the same text is not
    // shown twice.
    return name to shortId.takeIf { it != name }
}

/** The server's registration time of a signature, only for a signer that
 *  has signed. [zone] is a parameter so the label can be tested. */
fun signerTimeLabel(
    signer: EndorsementSignerInfo,
    zone: ZoneId = ZoneId.systemDefault(),
): String? {
    // Both checks return null: a signer without a server time, or one that has not signed, gets no
    // time line.
    val serverTime = signer.serverTime ?: return null
    if (!signer.signed) return null
    return "Hora de registro del servidor: ${readableTime(serverTime, zone)}"
}
