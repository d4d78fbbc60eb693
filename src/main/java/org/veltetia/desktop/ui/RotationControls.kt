/*
 * Renders the controls for publishing a rotated version of the opened document. It resolves the
 * target case, lets the user pick one device per recipient, and enables publishing only once every
 * recipient has a device. Publishing takes two steps: the first dialog takes a snapshot of the
 * choices. If the case's sharing mode is "direct", a second warning dialog must also be confirmed,
 * and then publishOpenedRotation is launched with "direct". Otherwise it is launched at once with
 * null.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import kotlinx.coroutines.launch
import org.veltetia.core.CaseItem
import org.veltetia.core.DocumentView
import org.veltetia.core.SessionController

// The selected case, but only if the opened (or requested) document belongs to it.
fun rotationTargetCase(view: DocumentView): CaseItem? = view.selectedCase?.takeIf { case ->
    val documentId = view.openedVersion?.documentId ?: view.selectedRequest?.documentId
    // openedVersion's documentId takes precedence over selectedRequest's, and with neither the
    // result is null. The document must match both id and caseId, so document "d1" in case "c2"
    // yields null while case "c1" is selected.
    documentId != null && view.documents.any { document -> document.id == documentId && document.caseId == case.id }
}

@Composable
fun RotationControls(controller: SessionController, view: DocumentView, enabled: Boolean) {
    val scope = rememberCoroutineScope()
    // Keyed on view.recipients, so a new recipient list resets the choices. Recipients with
    // exactly one device start preselected. Those with zero or several devices start unselected
    // and block publishing until one is chosen.
    var recipients by remember(view.recipients) {
        mutableStateOf(
            view.recipients.filter { it.devices.size == 1 }
                .associate { it.personId to it.devices.single().deviceId },
        )
    }
    // Non-null while the first dialog is open. It holds a copy of the choices made when the button
    // was pressed, so later radio clicks don't change what is published.
    var confirmation by remember { mutableStateOf<Map<String, String>?>(null) }
    // Non-null while the direct-mode dialog is open, carrying the snapshot forward from the first
    // confirmation.
    var directConfirmation by remember { mutableStateOf<Map<String, String>?>(null) }
    Text("Rotar el archivo reconstruido: nueva clave, nueva versión y nuevo reparto.")
    Text("Seleccione el caso y los receptores vigentes. Las copias antiguas pueden seguir expuestas; esta operación protege únicamente la nueva versión.")
    val selectedCase = rotationTargetCase(view)
    if (selectedCase == null) Text("Seleccione el caso de este documento para revisar su modo de reparto.", color = MaterialTheme.colorScheme.error)
    else Text("Modo del caso para la nueva versión: ${caseModeText(selectedCase)}", style = MaterialTheme.typography.titleSmall)
    view.modeWarning?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleSmall) }
    // False when no case is selected, so only a selected case whose mode is "direct" adds the
    // second step.
    val direct = selectedCase?.sharingMode == "direct"
    view.recipients.forEach { recipient ->
        Text("${recipient.kind}: ${recipient.personId}")
        recipient.devices.forEach { device ->
            Row(verticalAlignment = Alignment.Top) {
                // The map is keyed by personId, so picking another device replaces that person's
                // earlier choice.
                RadioButton(selected = recipients[recipient.personId] == device.deviceId, onClick = { recipients += recipient.personId to device.deviceId }, enabled = enabled)
                Text("${device.label} · ${device.deviceId}")
            }
        }
    }
    // Every listed recipient needs a chosen device, and an empty recipient list keeps publishing
    // disabled.
    val canPublish = enabled && selectedCase != null && view.recipients.isNotEmpty() && view.recipients.all { recipients.containsKey(it.personId) }
    Button(onClick = { confirmation = recipients.toMap() }, enabled = canPublish) { Text("Publicar versión rotada") }
    confirmation?.let { value ->
        val request = view.selectedRequest
        // Confirmation is gated by the live canPublish, so the dialog's confirm button is disabled
        // if the view changes while it is open.
        ConfirmOperation(
            title = "Publicar versión con material criptográfico nuevo",
            confirmLabel = "Confirmar rotación",
            enabled = canPublish,
            onDismiss = { confirmation = null },
            onConfirm = {
                confirmation = null
                if (direct) directConfirmation = value
                else scope.launch { controller.publishOpenedRotation(value, null) }
            },
        ) {
            Text("Solicitud: ${request?.id} · documento: ${request?.documentId}")
            Text("Receptores: ${value.entries.joinToString { "${it.key} → ${it.value}" }}")
            Text("Se cerrará la apertura y se invalidarán las solicitudes de la versión anterior.")
        }
    }
    // This dialog also requires direct, so if the case leaves direct mode while it is open,
    // confirming is blocked.
    directConfirmation?.let { value ->
        ConfirmOperation(
            title = "Confirmar modo directo",
            confirmLabel = "Confirmar y cifrar",
            enabled = canPublish && direct,
            onDismiss = { directConfirmation = null },
            onConfirm = { directConfirmation = null; scope.launch { controller.publishOpenedRotation(value, "direct") } },
        ) { DirectModeWarning() }
    }
}
