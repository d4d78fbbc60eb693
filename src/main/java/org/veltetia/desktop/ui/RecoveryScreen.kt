/*
 * Renders a Compose screen that shows this device's public identity, backup status and the
 * person's device list, with controls for enrolment, delivery and recovery authorization.
 * DevicesScreen collects two controller flows, the recovery view and the session state, and
 * recomposes whenever either changes. Actions launch suspend calls on the controller and are
 * disabled while the session is busy. The small composables at the end are shared building blocks
 * for dialogs, inputs and copyable text.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.veltetia.core.SessionController
import org.veltetia.core.getSigningFingerprint
import org.veltetia.core.pollDevices

@Composable
fun DevicesScreen(controller: SessionController, backup: @Composable (Boolean) -> Unit) {
    val view by controller.recovery.collectAsState()
    val session by controller.state.collectAsState()
    val scope = rememberCoroutineScope()
    // While the session is busy, this flag is false and every control below is disabled, so a
    // second request cannot start while one is running.
    val active = !session.busy
    // Poll the device list every 20 seconds while the screen is shown
    AutoRefreshEffect(controller, 20000L) { pollDevices() }
    // ---- Identidad del equipo y respaldo ----
    Text("Equipos y respaldo", style = MaterialTheme.typography.titleLarge)
    RecoveryText("Persona: ${session.personId} · equipo: ${session.deviceId}")
    RecoveryText("Huella de firma local: ${getSigningFingerprint(session)}")
    RecoveryText("Pública receptora local: ${session.receivingPublicKey}")
    Text("Comparta únicamente estos datos públicos para cotejar la inscripción del equipo nuevo.")
    Text(view.message)
    if (view.pendingOperation) Text("Hay una operación pendiente: consulte su estado o repita la misma acción para recuperar la respuesta.")
    Text(if (view.backupVerified) "Respaldo nuevo verificado y custodia separada confirmada." else "Respaldo pendiente: exporte y ensaye su restauración antes de activar un sustituto.")
    // The backup slot may act only when the session is idle and authenticated.
    backup(active && session.authenticated)
    // This early return hides everything below from signed-out users, who still see their identity
    // and backup status above.
    if (!session.authenticated) { Text("Inicie sesión para gestionar equipos y entregas."); return@DevicesScreen }
    // ---- Equipos de la persona ----
    HorizontalDivider(); Text("Equipos de la persona", style = MaterialTheme.typography.titleMedium)
    // The refresh runs in the composition's scope, so it is cancelled if the screen leaves
    // composition.
    OutlinedButton(onClick = { scope.launch { controller.refreshDevices() } }, enabled = active) { Text("Actualizar equipos") }
    // Each device takes two lines, with its id on the second, and can be selected for copying.
    view.devices.forEach { RecoveryText("${it.label} · ${it.deviceClass} · ${it.state}\n${it.id}") }
    // Enrolment appears only when the scope is exactly "normal". Delivery and recovery controls
    // show in every scope.
    if (session.scope == "normal") {
        EnrollmentControls(controller, view, active)
    }
    DeliveryControls(controller, view, active)
    RecoveryAuthorizationControls(controller, view, active)
}

/**
 * The caller controls whether the dialog is shown, and onDismiss must hide it. The enabled flag only
 * affects the confirm button. Cancel is always active.
 */
@Composable
fun ConfirmOperation(title: String, confirmLabel: String, enabled: Boolean, onDismiss: () -> Unit, onConfirm: () -> Unit, content: @Composable () -> Unit) {
    // The body scrolls, and its height is capped at 400dp.
    AlertDialog(onDismissRequest = onDismiss, title = { Text(title) }, text = {
        Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }, confirmButton = { TextButton(onClick = onConfirm, enabled = enabled) { Text(confirmLabel) } }, dismissButton = { TextButton(onDismiss) { Text("Cancelar") } })
}

@Composable fun RecoveryField(label: String, value: String, enabled: Boolean, onChange: (String) -> Unit) =
    OutlinedTextField(value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(), enabled = enabled, label = { Text(label) }, singleLine = true)

/**
 * Wrapping the text in SelectionContainer lets users copy fingerprints, keys and ids.
 */
@Composable fun RecoveryText(value: String) { SelectionContainer { Text(value) } }
