/*
 * Builds the administrator screen: a scrollable tab row whose selected index chooses one of four
 * panels (people, cases, enrollments, recoveries). AdminScreen collects the controller's recovery,
 * cases and session state flows, derives a shared enabled flag and an optional invitation intake,
 * and passes them to the panel for the current tab. The cases panel keeps local create/edit flags
 * so only one draft form is open at a time. Each form submission launches a controller call in a
 * coroutine tied to the composition. The global policy form holds its text locally until its input
 * parses as valid integers.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LeadingIconTab
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SecondaryScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.veltetia.core.CaseAdminView
import org.veltetia.core.CaseItem
import org.veltetia.core.GlobalPolicyInfo
import org.veltetia.core.ProfileConfig
import org.veltetia.core.SessionController
import org.veltetia.desktop.InvitationIntake
import org.veltetia.desktop.PersonLabels

/**
 * The position of each entry is the tab index that AdminScreen switches on (0 people, 1 cases, 2
 * enrollments, anything else recoveries), so reordering this list changes which panel each tab
 * opens; ENROLLMENTS_TAB must stay equal to the index of the "Inscripciones" entry.
 */
private val ADMIN_TABS = listOf(
    "Personas" to SdocIcons.group,
    "Expedientes" to SdocIcons.folder,
    "Inscripciones" to SdocIcons.fingerprint,
    "Recuperaciones" to SdocIcons.history,
)

// Índice de la pestaña de inscripciones.
internal const val ENROLLMENTS_TAB = 2

/**
 * Only the branch for the selected index is composed, so each tab's refresh effect is part of the
 * composition only while that tab is showing.
 */
@Composable
fun AdminScreen(controller: SessionController, config: ProfileConfig?) {
    val view by controller.recovery.collectAsState()
    val cases by controller.cases.collectAsState()
    val state by controller.state.collectAsState()
    val action = rememberControllerAction(controller)
    // The same flag gates every panel: a busy or unauthenticated session disables all admin
    // controls at once.
    val enabled = !state.busy && state.authenticated
    val person = view.registeredPerson
    // La invitación solo se calcula con persona registrada y configuración; si falla queda en null.
    val intake = remember(person, config) {
        person?.let { registered -> config?.let { runCatching { InvitationIntake.forPerson(it, registered) }.getOrNull() } }
    }
    // The badge count is the number of pending approvals in the recovery view, and the badge
    // appears only on the enrollments tab.
    AdminContent(pending = view.approvals.size) { tab ->
        when (tab) {
            0 -> {
                // People refresh with a 20_000 period, four times the 5_000 used on the
                // enrollments tab below.
                AutoRefreshEffect(controller, 20_000L) { refreshPeople() }
                PersonRegistrationControls(action, view, enabled, intake, cases.people)
            }
            1 -> CaseAdminScreen(controller, enabled)
            ENROLLMENTS_TAB -> {
                AutoRefreshEffect(controller, 5_000L, active = true) { refreshEnrollments() }
                StatusNote(view.message)
                EnrollmentControls(controller, view, enabled, approvals = true)
            }
            else -> {
                StatusNote(view.message)
                RecoveryAuthorizationControls(controller, view, enabled)
            }
        }
    }
}

/** Pestañas del administrador; la de inscripciones muestra un indicador con las aprobaciones pendientes. */
@Composable
internal fun AdminContent(
    initialTab: Int = 0,
    pending: Int = 0,
    tabContent: @Composable (Int) -> Unit,
) {
    // The state is remembered without a key, so initialTab is read only on first composition;
    // later changes to it do not move the selection.
    var tab by remember { mutableStateOf(initialTab) }
    SecondaryScrollableTabRow(selectedTabIndex = tab, edgePadding = 0.dp) {
        ADMIN_TABS.forEachIndexed { index, (label, icon) ->
            LeadingIconTab(
                selected = index == tab,
                onClick = { tab = index },
                text = { Text(label, softWrap = false, maxLines = 1) },
                icon = {
                    if (index == ENROLLMENTS_TAB && pending > 0) {
                        // The badge is drawn only when pending is above zero. For example, pending
                        // = 3 shows "3" over the icon, and pending = 0 falls through to the plain
                        // icon.
                        BadgedBox(badge = { Badge { Text(pending.toString()) } }) {
                            Icon(icon, null)
                        }
                    } else {
                        Icon(icon, null)
                    }
                },
            )
        }
    }
    // The content is composed below the tab row and receives the raw index; mapping that index to
    // a panel is left to the caller.
    tabContent(tab)
}

@Composable
private fun CaseAdminScreen(controller: SessionController, enabled: Boolean) {
    val admin by controller.cases.collectAsState()
    val scope = rememberCoroutineScope()
    // Un formulario a la vez: crear y editar se excluyen entre sí.
    var creating by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<CaseItem?>(null) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Expedientes del despacho", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        // Clearing editing before setting creating keeps the two forms mutually exclusive.
        PrimaryAction(SdocIcons.folder, "Nuevo expediente", enabled) { editing = null; creating = true }
        // The reload runs in this composable's coroutine scope, so it does not block composition.
        HintedIconButton(SdocIcons.refresh, "Actualizar", { scope.launch { refreshCaseAdministrationAction(controller) } }, enabled)
    }
    StatusNote(admin.message)
    if (creating) {
        FormCard {
            // The form closes as soon as it is submitted, before createCase runs, so the card is
            // already gone while the call is in flight.
            CaseDraftForm(
                initial = null,
                people = admin.people,
                global = admin.global,
                enabled = enabled,
                submit = { draft -> creating = false; scope.launch { createCaseAction(controller, draft) } },
                cancel = { creating = false },
            )
        }
    }
    // updateCase receives both the original item and the new draft, and the edit form is cleared
    // on submit in the same way as the create form.
    editing?.let { item ->
        FormCard {
            CaseDraftForm(
                initial = item,
                people = admin.people,
                global = admin.global,
                enabled = enabled,
                submit = { draft -> editing = null; scope.launch { updateCasePolicyAction(controller, item, draft) } },
                cancel = { editing = null },
            )
        }
    }
    // Pressing Edit on any summary closes an open create form and replaces any other item being
    // edited.
    admin.cases.forEach { item ->
        CaseSummary(item, admin, enabled) { creating = false; editing = item }
    }
    // The policy section is shown only when the case view carries a global policy.
    admin.global?.let { policy ->
        GlobalPolicyControls(controller, policy, enabled)
    }
}

@Composable
private fun CaseSummary(item: CaseItem, admin: CaseAdminView, enabled: Boolean, edit: () -> Unit) {
    // Each id is resolved to a label against the loaded people and the current user.
    val client = PersonLabels.label(item.clientPersonId, admin.people, admin.me)
    // The lawyer labels are joined with the default ", " separator, so a case with no lawyers
    // shows an empty list.
    val lawyers = item.lawyerPersonIds.joinToString { PersonLabels.label(it, admin.people, admin.me) }
    val responsable = item.managerPersonId?.let { PersonLabels.label(it, admin.people, admin.me) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    item.code + if (item.archived) " · archivado" else "",
                    style = MaterialTheme.typography.titleSmall,
                )
                CaseModeChip(item)
            }
            Text("Cliente: $client")
            Text("Abogados: $lawyers")
            Text("Responsable: ${responsable ?: "sin asignar"}")
            // For example, threshold 2 with three lawyer ids at revision 4 renders "Umbral: 2 de 3
            // · revisión 4".
            Text("Umbral: ${item.threshold} de ${item.lawyerPersonIds.size} · revisión ${item.revision}")
            // Archived cases stay listed but cannot be opened for editing.
            OutlinedButton(onClick = edit, enabled = enabled && !item.archived) {
                Text("Editar")
            }
        }
    }
}

/** Ajuste global del despacho: umbral mínimo y máximo de abogados por caso.
 *  No afecta el umbral de los casos directos. */
@Composable
private fun GlobalPolicyControls(controller: SessionController, global: GlobalPolicyInfo, enabled: Boolean) {
    val scope = rememberCoroutineScope()
    // Keying on global resets both fields whenever a new policy object arrives, which discards any
    // unsaved text.
    var minimum by remember(global) { mutableStateOf(global.minThreshold.toString()) }
    var maximum by remember(global) { mutableStateOf(global.maxLawyers.toString()) }
    HorizontalDivider()
    Text("Política global", style = MaterialTheme.typography.titleMedium)
    Text("Revisión ${global.revision}. No afecta el umbral de los casos directos.")
    RecoveryField("Umbral mínimo de abogados (min_threshold)", minimum, enabled) { minimum = it }
    RecoveryField("Máximo de abogados por caso (max_lawyers)", maximum, enabled) { maximum = it }
    // The input is trimmed before parsing, and non-numeric text becomes null, which leaves the
    // save button disabled.
    val min = minimum.trim().toIntOrNull()
    val max = maximum.trim().toIntOrNull()
    // The minimum must be at least 1 and no greater than the maximum. For example, 2 and 5 is
    // valid, while 0 and 5, or 6 and 5, is rejected.
    val valid = min != null && max != null && min >= 1 && min <= max
    Button(
        onClick = { scope.launch { updateGlobalPolicyAction(controller, min, max) } },
        enabled = enabled && valid,
    ) {
        Text("Guardar política global")
    }
}

/** Tarjeta de ancho completo que envuelve un formulario de la pestaña. */
@Composable
private fun FormCard(content: @Composable () -> Unit) {
    // The card spans the full width and spaces the form's children 8.dp apart inside 16.dp of
    // padding.
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { content() }
    }
}
