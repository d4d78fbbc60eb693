/*
 * Shows the list of cases and the selected case's detail with its documents and participants.
 * CasesScreen collects the controller's document view, session state and case admin view, works
 * out whether actions are allowed, loads cases once and keeps polling them, then passes plain
 * values and callbacks to CasesContent. Every controller call from a click goes through `act`,
 * which runs a suspend block on the controller, while the highlighted document version is owned by
 * the caller and changed through `selectVersion`. The upload controls and detail panels are passed
 * in as composable slots, so the layout functions below never touch the controller directly.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import org.veltetia.core.CaseAdminView
import org.veltetia.core.CaseItem
import org.veltetia.core.DocumentItem
import org.veltetia.core.DocumentView
import org.veltetia.core.SessionController
import org.veltetia.core.pollCases

@Composable
fun CasesScreen(
    controller: SessionController,
    selectedVersion: VersionRef?,
    selectVersion: (VersionRef?, Section?) -> Unit,
) {
    val view by controller.documents.collectAsState()
    val session by controller.state.collectAsState()
    val cases by controller.cases.collectAsState()
    val act = rememberControllerAction(controller)
    // Set only by the upload controls, so the whole screen is disabled while an upload runs even
    // if the session itself reports no work.
    var localBusy by remember { mutableStateOf(false) }
    // Only the upload controls write this; it is shown above the case list until they clear it.
    var error by remember { mutableStateOf<String?>(null) }
    // All three must hold: an authenticated session that is busy still gives false, and so does a
    // local upload in progress.
    val enabled = !session.busy && !localBusy && session.authenticated

    // Keyed on the controller, so the list is loaded once per controller instance and again if a
    // different controller is passed in.
    LaunchedEffect(controller) { controller.listCases() }
    // Keeps the list current through AutoRefreshEffect with 20_000 as its interval argument, on
    // top of the one-time load above.
    AutoRefreshEffect(controller, 20_000) { pollCases() }

    CasesContent(
        view = view,
        cases = cases,
        enabled = enabled,
        error = error,
        selectedVersion = selectedVersion,
        selectVersion = selectVersion,
        act = act,
        upload = { caseEditable ->
            UploadControls(
                controller = controller,
                view = view,
                enabled = caseEditable,
                busy = { localBusy = it },
                report = { error = it },
            )
        },
        details = {
            view.signature?.let { SignatureDetail(controller, it, enabled) }
            OpenedFilePanel(controller, view, enabled)
        },
    )
}

/**
 * Holds no state of its own; everything it shows comes from its parameters, and actions leave only
 * through `act`, `selectVersion` and the slots.
 */
@Composable
fun CasesContent(
    view: DocumentView,
    cases: CaseAdminView,
    enabled: Boolean,
    error: String?,
    selectedVersion: VersionRef?,
    selectVersion: (VersionRef?, Section?) -> Unit,
    act: (suspend SessionController.() -> Unit) -> Unit,
    upload: @Composable (caseEditable: Boolean) -> Unit,
    details: @Composable () -> Unit,
) {
    SectionHeader(
        title = "Expedientes",
        enabled = enabled,
        refresh = { act { listCases() } },
    )
    StatusNote(view.message)
    error?.let { ErrorLine(it) }
    // With no cases the two-column layout is skipped, but the detail panels still render before
    // the early return.
    if (view.cases.isEmpty()) {
        EmptyState(SdocIcons.folder, "Sin expedientes")
        details()
        return
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier.width(280.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Selecting a case first clears the selected version and section, so a document from
            // the previous case is not left highlighted, then asks the controller to switch case.
            view.cases.forEach { item ->
                CaseRow(
                    item = item,
                    selected = view.selectedCase?.id == item.id,
                    enabled = enabled,
                    select = {
                        selectVersion(null, null)
                        act { selectCase(item) }
                    },
                )
            }
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The detail follows the controller's selected case, not any local state, so it
            // changes only after selectCase has run.
            val item = view.selectedCase
            if (item == null) {
                EmptyState(SdocIcons.folder, "Elija un expediente")
            } else {
                CaseDetail(
                    view,
                    cases,
                    item,
                    enabled,
                    selectedVersion,
                    selectVersion,
                    act,
                    upload,
                )
            }
            details()
        }
    }
}

@Composable
private fun CaseRow(
    item: CaseItem,
    selected: Boolean,
    enabled: Boolean,
    select: () -> Unit,
) {
    SelectableRow(
        selected = selected,
        enabled = enabled,
        icon = if (selected) SdocIcons.folderFilled else SdocIcons.folder,
        select = select,
    ) {
        Text(item.code, style = MaterialTheme.typography.titleSmall)
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CaseModeIcon(item)
            if (item.archived) StatusChip(SdocIcons.lock, "Archivado", Tone.NEUTRAL)
        }
    }
}

@Composable
private fun CaseDetail(
    view: DocumentView,
    cases: CaseAdminView,
    item: CaseItem,
    enabled: Boolean,
    selectedVersion: VersionRef?,
    selectVersion: (VersionRef?, Section?) -> Unit,
    act: (suspend SessionController.() -> Unit) -> Unit,
    upload: @Composable (caseEditable: Boolean) -> Unit,
) {
    // The upload panel starts hidden and is toggled by the upload button below.
    var uploading by remember { mutableStateOf(false) }
    // An archived case is read-only even when the screen is enabled; this value gates the upload
    // button, the upload slot and every document action.
    val caseEditable = enabled && !item.archived
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(item.code, style = MaterialTheme.typography.titleMedium)
        CaseModeChip(item)
        Box(Modifier.weight(1f))
        SecondaryAction(
            SdocIcons.upload,
            if (uploading) "Ocultar carga" else "Subir documento",
            enabled = caseEditable,
            onClick = { uploading = !uploading },
        )
    }
    CaseParticipants(item, cases)
    if (uploading) {
        Card(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { upload(caseEditable) }
        }
    }
    // The loop below draws nothing for an empty list, so this label stands in for it.
    if (view.documents.isEmpty()) EmptyState(SdocIcons.description, "Sin documentos")

    // Each document is referenced by its id and its current version only, so selecting a row never
    // points at an older version.
    view.documents.forEachIndexed { index, document ->
        val reference = VersionRef(document.id, document.currentVersion)
        DocumentRow(
            act = act,
            document = document,
            name = "Documento ${index + 1}",
            owner = personName(document.ownerPersonId, cases),
            item = item,
            enabled = caseEditable,
            highlighted = selectedVersion == reference,
            primary = view.documents.map {
                VersionRef(it.id, it.currentVersion)
            }.firstOrNull { it == selectedVersion } == reference,
            showSignatures = {
                selectVersion(reference, Section.SIGNATURES)
            },
            select = { selectVersion(reference, null) },
        )
    }
    // A status chip shows for as long as the view carries a pending request id.
    view.pendingRequestId?.let {
        StatusChip(SdocIcons.schedule, "Apertura conjunta en curso", Tone.PENDING)
    }
}

/**
 * The client comes first, then each lawyer in list order.
 */
@Composable
private fun CaseParticipants(item: CaseItem, cases: CaseAdminView) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Participant(
            SdocIcons.person,
            personName(item.clientPersonId, cases),
            null,
        )
        // The "Responsable" label goes only to a lawyer whose id equals managerPersonId; a manager
        // who is not in lawyerPersonIds is not shown.
        item.lawyerPersonIds.forEach { id ->
            Participant(
                SdocIcons.shield,
                personName(id, cases),
                if (id == item.managerPersonId) "Responsable" else null,
            )
        }
    }
}

@Composable
private fun Participant(icon: ImageVector, name: String, role: String?) {
    // The icon takes the primary colour, and the role line appears only for a non-null role.
    val colors = MaterialTheme.colorScheme
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colors.primary,
        )
        Column {
            Text(name, style = MaterialTheme.typography.bodyMedium)
            role?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun DocumentRow(
    act: (suspend SessionController.() -> Unit) -> Unit,
    document: DocumentItem,
    name: String,
    owner: String,
    item: CaseItem,
    enabled: Boolean,
    highlighted: Boolean,
    primary: Boolean,
    showSignatures: () -> Unit,
    select: () -> Unit,
) {
    // Exact string match: any other sharing mode, including a difference in letter case, gets the
    // request label and the key icon.
    val direct = item.sharingMode == "direct"
    val openLabel = if (direct) "Abrir" else "Solicitar apertura"
    val openIcon = if (direct) SdocIcons.lockOpenRight else SdocIcons.key
    // Selects the version first so the row is highlighted, then asks the controller to open the
    // document.
    val open = {
        select()
        act { openDocument(document) }
    }
    // The row stays selectable even when actions are disabled, so documents of an archived case
    // can still be highlighted and inspected; only the buttons follow `enabled`.
    SelectableRow(
        selected = highlighted,
        enabled = true,
        icon = if (highlighted) SdocIcons.descriptionFilled else SdocIcons.description,
        select = select,
        trailing = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val muted = MaterialTheme.colorScheme.onSurfaceVariant
                // The signatures action is not gated by `enabled`, so signatures can be viewed in
                // any state.
                QuietAction(
                    SdocIcons.draw,
                    "Firmas",
                    color = muted,
                    onClick = showSignatures,
                )
                // Both branches run the same `open`; only the button's emphasis differs.
                if (primary) {
                    PrimaryAction(
                        openIcon,
                        openLabel,
                        enabled,
                        onClick = open,
                    )
                } else {
                    SecondaryAction(
                        openIcon,
                        openLabel,
                        enabled,
                        onClick = open,
                    )
                }
                DocumentMenu(act, document, enabled)
            }
        },
    ) {
        Text(
            "$name · v${document.currentVersion}",
            style = MaterialTheme.typography.titleSmall,
        )
        Text(owner, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun DocumentMenu(
    act: (suspend SessionController.() -> Unit) -> Unit,
    document: DocumentItem,
    enabled: Boolean,
) {
    // Whether the menu is open is local to each row.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // The items below do not check `enabled` themselves; only this button does, so a disabled
        // row cannot open the menu.
        HintedIconButton(
            SdocIcons.moreVert,
            "Más acciones",
            onClick = { expanded = true },
            enabled = enabled,
        )
        DropdownMenu(expanded, { expanded = false }) {
            DropdownMenuItem(
                text = { Text("Solicitar revisión") },
                leadingIcon = { Icon(SdocIcons.assignment, null) },
                onClick = {
                    expanded = false
                    act { requestDocumentRotation(this, document) }
                },
            )
            DropdownMenuItem(
                text = { Text("Descarga técnica") },
                leadingIcon = { Icon(SdocIcons.save, null) },
                onClick = {
                    expanded = false
                    act { inspectDocumentSignature(this, document) }
                },
            )
        }
    }
}
