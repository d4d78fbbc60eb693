/*
 * Renders the inbox of opening requests and lets the user act on them. InboxScreen collects the
 * controller's document, session and case flows, loads the request list once and then polls it,
 * and hands everything to InboxContent, which stacks a header, a status note, RequestControls and
 * the opened-file slot. Every user action goes through the act callback, which runs a suspend
 * block against the SessionController. RequestControls keeps two remembered dialog slots: detail
 * buttons fill them, and the dialogs empty them again. Small mapping functions turn request
 * states, decisions and intents into an icon, a label and a tone.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import org.veltetia.core.AccessItem
import org.veltetia.core.CaseAdminView
import org.veltetia.core.DocumentView
import org.veltetia.core.SessionController
import org.veltetia.core.pollAccessRequests
import org.veltetia.desktop.PersonLabels

@Composable
fun InboxScreen(controller: SessionController) {
    // collectAsState recomposes this screen whenever the controller publishes a new document view,
    // session state or case view.
    val view by controller.documents.collectAsState()
    val session by controller.state.collectAsState()
    val cases by controller.cases.collectAsState()
    // Both conditions must hold, so a busy controller or a signed-out session disables every
    // button passed this flag.
    val enabled = !session.busy && session.authenticated
    val act = rememberControllerAction(controller)
    // Keyed on the controller, so the initial listing runs once per controller instance and runs
    // again only if a different controller is passed.
    LaunchedEffect(controller) { controller.listAccessRequests() }
    // periodic refresh of the access requests
    AutoRefreshEffect(controller, 20_000L) { pollAccessRequests() }
    // The trailing lambda fills the openedFile slot, so the opened-file panel always renders below
    // the request controls.
    InboxContent(view, cases, enabled, act) {
        OpenedFilePanel(controller, view, enabled)
    }
}

@Composable
fun InboxContent(
    view: DocumentView,
    cases: CaseAdminView,
    enabled: Boolean,
    act: (suspend SessionController.() -> Unit) -> Unit,
    openedFile: @Composable () -> Unit
) {
    // True when the user has selected a request or has an opening of their own in progress; the
    // header action passes it to loadInbox.
    val followsRequest = view.selectedRequest != null || view.pendingRequestId != null
    SectionHeader("Bandeja", enabled, { act { loadInbox(followsRequest) } })
    StatusNote(view.message)
    RequestControls(act, view, cases, enabled)
    openedFile()
}

/**
 * The view's three capability flags are passed positionally, in this order, to RequestActions;
 * RequestDetail reads the result as decline, contribute and reconstruct.
 */
fun requestActions(view: DocumentView) = RequestActions(
    view.canContribute, view.canDecline, view.canOpen
)

// state, label and tone of a request; decision, label and tone of one
// reconstruction contribution.
fun requestState(state: String): Triple<ImageVector, String, Tone> = when (state) {
    "pending" -> Triple(SdocIcons.schedule, "Pendiente", Tone.PENDING)
    "completed" -> Triple(SdocIcons.checkCircle, "Completa", Tone.VERIFIED)
    "expired" -> Triple(SdocIcons.cancel, "Vencida", Tone.ALARM)
    "canceled" -> Triple(SdocIcons.cancel, "Cancelada", Tone.NEUTRAL)
    else -> Triple(SdocIcons.info, state, Tone.NEUTRAL)
}

/**
 * An unrecognised decision shows its raw string with a neutral tone, so new server values still
 * display without a crash.
 */
fun decisionState(decision: String): Triple<ImageVector, String, Tone> = when (decision) {
    "pending" -> Triple(SdocIcons.schedule, "Pendiente", Tone.PENDING)
    "contributed" -> Triple(SdocIcons.checkCircle, "Autorizada", Tone.VERIFIED)
    "declined" -> Triple(SdocIcons.cancel, "Rechazada", Tone.ALARM)
    else -> Triple(SdocIcons.info, decision, Tone.NEUTRAL)
}

@Composable
private fun DecisionMark(decision: String) {
    val (icon, label, tone) = decisionState(decision)
    // Only "contributed" maps to the verified tone, so only that decision becomes a bare icon;
    // "declined" maps to the alarm tone and keeps a full chip.
    if (decisionIconOnly(decision)) {
        // a verified decision shows only a hinted icon
        HintedIcon(icon, label, MaterialTheme.colorScheme.verified, Modifier.size(20.dp))
    } else StatusChip(icon, label, tone)
}

/**
 * Derived from the tone rather than the string, so changing the tone in decisionState also changes
 * which decisions render icon-only.
 */
fun decisionIconOnly(decision: String) = decisionState(decision).third == Tone.VERIFIED

@Composable
private fun StateChip(state: Triple<ImageVector, String, Tone>) {
    StatusChip(state.first, state.second, state.third)
}

// The opening console: a list of requests beside the selected request's
// detail. The acts (decline, authorize, open) are gated by the view's
// capabilities.
@Composable
fun RequestControls(
    act: (suspend SessionController.() -> Unit) -> Unit,
    view: DocumentView, cases: CaseAdminView, enabled: Boolean
) {
    // Each slot holds the request whose confirmation dialog is open, and null means closed; they
    // are remembered across recompositions but are not persisted.
    var approval by remember { mutableStateOf<AccessItem?>(null) }
    var rejection by remember { mutableStateOf<AccessItem?>(null) }
    // The sender's own opening request: it reports only the state.
    if (view.pendingRequestId != null) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            StatusChip(SdocIcons.schedule, "Mi apertura en curso", Tone.PENDING)
            QuietAction(
                SdocIcons.cancel, "Cancelar", enabled
            ) { act { cancelOwnAccess() } }
        }
    }

    // The empty state needs both conditions, because a selected request can still be shown in the
    // detail card when the list is empty.
    if (view.requests.isEmpty() && view.selectedRequest == null) {
        EmptyState(SdocIcons.inbox, "Sin invitaciones")
    }
    Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
        // The list has a fixed width of 420dp, and the detail card takes the remaining width
        // through weight(1f).
        if (view.requests.isNotEmpty()) Column(
            Modifier.width(420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            for (request in view.requests) {
                // Selection is matched by id, not by instance, so it survives a refresh that
                // delivers new AccessItem objects.
                val selected = view.selectedRequest?.id == request.id
                RequestRow(request, view, cases, selected, enabled) {
                    act { inspectAccessRequest(request) }
                }
            }
        }
        view.selectedRequest?.let { request ->
            Card(Modifier.weight(1f)) {
                RequestDetail(
                    request, view, cases, enabled,
                    { approval = request }, { rejection = request },
                    { act { openAccessDocument() } }
                )
            }
        }
    }
    // Confirm is enabled only while this request is still the selected one. If a poll or another
    // selection changes the selection, confirm is disabled, while "Volver" still closes the
    // dialog.
    rejection?.let { request ->
        RequestDialog(
            "Rechazar esta invitación", request, view, cases,
            "El rechazo es definitivo para su persona en esta solicitud. Para " +
                    "participar después se necesitará una nueva apertura.",
            "Confirmar rechazo", "Volver", enabled && view.selectedRequest?.id == request.id,
            { rejection = null }
        ) { act { declineAccessRequest(request) } }
    }
    // Same gating as the rejection dialog; the approval closes the dialog and then calls
    // approveRequest for the captured request.
    approval?.let { request ->
        RequestDialog(
            "Autorizar esta apertura", request, view, cases,
            "Su autorización permite reconstruir el documento únicamente al " +
                    "destinatario indicado, junto con las otras partes requeridas. Una " +
                    "autorización recibida no se puede retirar.",
            "Confirmar autorización", "Volver sin autorizar",
            enabled && view.selectedRequest?.id == request.id, { approval = null }
        ) { act { contributeToRequest(request) } }
    }
}

@Composable
private fun RequestRow(
    request: AccessItem, view: DocumentView, cases: CaseAdminView,
    selected: Boolean, enabled: Boolean, select: () -> Unit
) {
    // The filled icon marks the selected row, and the state lambda renders the trailing status.
    SelectableRow(
        selected, enabled,
        if (selected) SdocIcons.descriptionFilled else SdocIcons.description,
        select,
        { RowState(request.state) }
    ) {
        Text(
            shortVersionName(request.documentId, request.version, view),
            style = MaterialTheme.typography.titleSmall
        )
        // listOfNotNull drops whichever of the case code and person name is null, so the separator
        // appears only between two present values.
        Text(
            listOfNotNull(
                caseCode(request.documentId, view),
                personName(request.requesterPersonId, cases)
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

// a pending request shows only a hinted icon, other states a chip
@Composable
private fun RowState(state: String) {
    val (icon, label, tone) = requestState(state)
    // For example, "pending" maps to the pending tone and shows a 20dp icon with a hint, while
    // "expired" maps to the alarm tone and shows a chip.
    if (tone == Tone.PENDING) HintedIcon(
        icon, label, statusColors.pending.content, Modifier.size(20.dp)
    ) else StatusChip(icon, label, tone)
}

@Composable
private fun RequestDetail(
    request: AccessItem, view: DocumentView, cases: CaseAdminView,
    enabled: Boolean, approve: () -> Unit, reject: () -> Unit, open: () -> Unit
) {
    val actions = requestActions(view)
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(versionName(request.documentId, request.version, view), style = MaterialTheme.typography.titleMedium)
                // A pending request shows its expiry inside the chip, and other states show their
                // state chip instead. The expiry then moves to a fact row below, so it appears
                // exactly once.
                if (request.state == "pending") {
                    StatusChip(SdocIcons.schedule, "Vence ${readableTime(request.expiresAt)}", Tone.PENDING)
                } else StateChip(requestState(request.state))
            }
            if (actions.decline) {
                SecondaryAction(
                    SdocIcons.cancel, "Rechazar", enabled,
                    MaterialTheme.colorScheme.error, reject
                )
            }
            // When reconstruction is also available, authorize is demoted to a secondary action so
            // "Abrir aquí" stays the only primary button.
            if (actions.contribute) {
                if (actions.reconstruct) {
                    SecondaryAction(SdocIcons.key, "Autorizar apertura", enabled, onClick = approve)
                } else PrimaryAction(SdocIcons.key, "Autorizar apertura", enabled, onClick = approve)
            }
            if (actions.reconstruct) {
                PrimaryAction(SdocIcons.lockOpenRight, "Abrir aquí", enabled, onClick = open)
            }
        }
        FactRow(personIcon(request.requesterPersonId, cases), personName(request.requesterPersonId, cases))
        if (request.state != "pending") {
            FactRow(SdocIcons.schedule, "Vence ${readableTime(request.expiresAt)}")
        }
        // requestPurpose returns an icon and a text, destructured here for a single fact row.
        val (purposeIcon, purpose) = requestPurpose(request.intent)
        FactRow(purposeIcon, purpose)
        // The divider and the per-person decision rows appear only when the request carries
        // decisions.
        if (request.decisions.isNotEmpty()) {
            HorizontalDivider()
            for (decision in request.decisions) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        personIcon(decision.personId, cases), null,
                        Modifier.size(18.dp), MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // weight(1f) pushes each DecisionMark to the row's right edge.
                    Text(personName(decision.personId, cases), modifier = Modifier.weight(1f))
                    DecisionMark(decision.decision)
                }
            }
        }
    }
}

@Composable
private fun RequestDialog(
    title: String, request: AccessItem, view: DocumentView, cases: CaseAdminView,
    note: String, confirm: String, dismiss: String, enabled: Boolean,
    close: () -> Unit, action: () -> Unit
) {
    // Tapping outside the dialog or pressing dismiss only calls close, which clears the caller's
    // slot. Confirm calls close first and then the action, so the dialog disappears before the act
    // block is launched.
    AlertDialog(onDismissRequest = close,
        confirmButton = { TextButton(onClick = { close(); action() }, enabled = enabled) { Text(confirm) } },
        dismissButton = { TextButton(onClick = close) { Text(dismiss) } },
        title = { Text(title) },
        text = {
            Column(
                Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                RequestIdentity(request, view, cases)
                Spacer(Modifier.size(4.dp))
                Text(note)
            }
        }
    )
}

// facts about the request for the recipient
@Composable
fun RequestIdentity(request: AccessItem, view: DocumentView, cases: CaseAdminView) {
    // Shows the full version name, unlike the list row's short name.
    FactRow(SdocIcons.description, versionName(request.documentId, request.version, view))
    FactRow(personIcon(request.requesterPersonId, cases), personName(request.requesterPersonId, cases))
    // The requesting device is shown through PersonLabels.shortId rather than as its full id.
    FactRow(SdocIcons.computer, PersonLabels.shortId(request.requesterDeviceId))
    FactRow(SdocIcons.schedule, "Vence ${readableTime(request.expiresAt)}")
    // An intent other than "open" or "rotate" is shown as its raw value after the "Propósito:"
    // prefix, with the info icon.
    val (icon, text) = requestPurpose(request.intent)
    FactRow(icon, text)
}

// The purpose statement: what this opening is for.
fun requestPurpose(intent: String): Pair<ImageVector, String> = when (intent) {
    "open" -> Pair(SdocIcons.lockOpenRight, "Propósito: abrir el documento")
    "rotate" -> Pair(SdocIcons.refresh,
        "Propósito: abrir para rotar. Autoriza reconstruir el documento para rotar el reparto")
    else -> Pair(SdocIcons.info, "Propósito: $intent")
}
