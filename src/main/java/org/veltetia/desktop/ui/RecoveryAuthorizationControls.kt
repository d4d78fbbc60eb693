/*
 * Renders the recovery and substitute-activation panel from a RecoveryView snapshot and the
 * controller's session state, and routes every button to a suspend helper that takes the
 * controller. Local remembered state holds the typed recovery ID, the loss-acceptance checkbox and
 * which confirmation dialog is open. Irreversible steps (discarding the local retry, restarting
 * the inventory, the cutover) only set state that shows ConfirmOperation, and only its confirm
 * callback launches the work. The enabled argument is part of every control's enabled condition.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import java.time.Instant
import kotlinx.coroutines.launch
import org.veltetia.core.RecoveryInfo
import org.veltetia.core.RecoveryView
import org.veltetia.core.SessionController

/**
 * Compared with recovery.state by exact string equality, so any other spelling or state hides the
 * restart button.
 */
private val restartableRecoveryStates = listOf("pending", "ready")

@Suppress("LongMethod")
@Composable
fun RecoveryAuthorizationControls(
    controller: SessionController,
    view: RecoveryView,
    enabled: Boolean,
) {
    // Coroutines launched by the buttons belong to this composition and are cancelled when it
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // Read for its scope and deviceId in the restart rule, and recomposes the panel whenever
    // controller.state emits.
    val session by controller.state.collectAsState()
    // These remember calls have no key, so the typed ID, checkbox and open dialogs survive when a
    // new view is passed in.
    var recoveryId by remember { mutableStateOf("") }
    var acceptLosses by remember { mutableStateOf(false) }
    var confirmActivation by remember { mutableStateOf(false) }
    var confirmDiscard by remember { mutableStateOf(false) }
    // Holds the RecoveryInfo captured when the restart button was pressed, and null means the
    // restart dialog is closed.
    var confirmRecoveryRestart by remember { mutableStateOf<RecoveryInfo?>(null) }

    HorizontalDivider()
    Text("Recuperación y activación", style = MaterialTheme.typography.titleMedium)
    RecoveryField(
        "ID de recuperación autorizada",
        recoveryId,
        enabled,
    ) { recoveryId = it }
    // Blank or whitespace-only IDs keep the button disabled, and the text is passed on exactly as
    // typed.
    OutlinedButton(
        onClick = { scope.launch { loadRecovery(controller, recoveryId) } },
        enabled = enabled && recoveryId.isNotBlank(),
    ) { Text("Autorizar activación del equipo sustituto") }
    view.authorization?.let { recovery ->
        RecoveryText(
            "Recuperación ${recovery.id}: ${recovery.state}",
        )
        RecoveryText(
            "Destino: ${recovery.targetDeviceId} · fuentes: ${recovery.sourceDeviceIds.joinToString()}",
        )
        // expiresAt is read as epoch seconds and shown in Instant's ISO-8601 UTC form.
        Text("Vence: ${Instant.ofEpochSecond(recovery.expiresAt)}")
        // The batch confirmation button appears only while the authorization carries a batchId.
        recovery.batchId?.let { batchId ->
            OutlinedButton(
                onClick = { scope.launch { loadDeliveryBatch(controller, batchId) } },
                enabled = enabled,
            ) { Text("Confirmar lote recuperado") }
        }
        // Only the target device of a provisioning session may restart an unexpired pending or ready recovery.
        val provisioningRecoveryRestartable =
            session.scope == "provisioning" &&
                recovery.targetDeviceId == session.deviceId &&
                recovery.state in restartableRecoveryStates &&
                recovery.expiresAt > System.currentTimeMillis() / 1000
        // Dividing milliseconds by 1000 truncates to seconds, so 1_700_000_000_999 ms becomes
        // 1_700_000_000, and an expiresAt equal to that counts as expired. The rule is evaluated
        // only on recomposition, so the button can remain visible after expiry until something
        // recomposes.
        if (provisioningRecoveryRestartable) {
            // Pressing this button stores the current recovery for the dialog below and changes
            // nothing remotely.
            OutlinedButton(
                onClick = { confirmRecoveryRestart = recovery },
                enabled = enabled && !view.hasPendingMutation,
            ) { Text("Reconciliar y reiniciar inventario") }
            if (view.hasPendingMutation) {
                Text(
                    "Consulte el resultado remoto y resuelva o descarte el reintento local " +
                        "antes de reiniciar el inventario.",
                )
            }
        }
    }
    // Reconciliation is offered only while the view lists restored source devices.
    if (view.restoredSourceDeviceIds.isNotEmpty()) {
        Text("Claves antiguas temporales restauradas: ${view.restoredSourceDeviceIds.joinToString()}")
        OutlinedButton(
            onClick = { scope.launch { clearRestoredBackups(controller) } },
            enabled = enabled,
        ) { Text("Reconciliar claves antiguas") }
    }
    Text(
        "Sin respaldo o equipo superviviente, las partes ausentes no se recrean. " +
            "Sin cliente o sin suficientes abogados, no existe apertura administrativa alternativa.",
    )
    // The checkbox value is used only when the activation dialog is confirmed.
    Row(verticalAlignment = Alignment.Top) {
        Checkbox(
            checked = acceptLosses,
            onCheckedChange = { acceptLosses = it },
            enabled = enabled,
        )
        Text("Acepto las pérdidas declaradas en los lotes.")
    }
    // This button only opens the confirmation dialog, and view.canActivate alone decides whether
    // it can be pressed.
    Button(
        onClick = { confirmActivation = true },
        enabled = enabled && view.canActivate,
    ) {
        Text("Retirar anterior y activar sustituto")
    }
    // This notice does not itself disable activation.
    if (!view.backupVerified) {
        Text(
            "La activación requiere ensayar el respaldo nuevo y confirmar su custodia separada.",
        )
    }
    view.operation?.let { operation ->
        RecoveryText(
            "Operación ${operation.id}: ${operation.kind} · ${operation.state} · ${operation.stage}",
        )
        // The operation's error code is shown only when one is present.
        operation.errorCode?.let { Text("Estado informado: $it") }
        OutlinedButton(
            onClick = { scope.launch { refreshDeviceOperation(controller) } },
            enabled = enabled,
        ) { Text("Consultar o reintentar operación") }
    }
    if (view.hasPendingMutation) {
        OutlinedButton(
            onClick = { scope.launch { retryPendingDeviceOperation(controller) } },
            enabled = enabled,
        ) { Text("Resolver resultado remoto pendiente") }
        TextButton(
            onClick = { confirmDiscard = true },
            enabled = enabled,
        ) { Text("Descartar reintento local") }
    }
    if (confirmDiscard) {
        ConfirmOperation(
            "Descartar sólo el reintento local",
            "Descartar reintento",
            enabled,
            { confirmDiscard = false },
            {
                // The flag is cleared before launching so the dialog closes at once and cannot
                // start a second discard.
                confirmDiscard = false
                scope.launch { discardPendingDeviceOperation(controller) }
            },
        ) {
            Text(
                "Se elimina la copia privada local. Las acciones aceptadas en el servidor se conservan.",
            )
        }
    }
    // Copying the delegated state into a local val allows the null check to smart-cast and gives
    // the lambdas below a fixed snapshot.
    val restartRecovery = confirmRecoveryRestart
    if (restartRecovery != null) {
        // If the view's authorization ID changes away from the captured one, or a pending mutation
        // appears after the dialog opened, the third argument becomes false.
        ConfirmOperation(
            "Crear un inventario de recuperación actualizado",
            "Reiniciar inventario",
            enabled &&
                !view.hasPendingMutation &&
                view.authorization?.id == restartRecovery.id,
            { confirmRecoveryRestart = null },
            {
                confirmRecoveryRestart = null
                // The captured snapshot is passed, not the view's current authorization.
                scope.launch { restartRecoveryInventory(controller, restartRecovery) }
            },
        ) {
            RecoveryText(
                "Recuperación: ${restartRecovery.id} · destino: " +
                    restartRecovery.targetDeviceId,
            )
            Text(
                "Se volverán a consultar las partes recuperables bajo esta autorización. " +
                    "Se conservan las entregas ya aceptadas.",
            )
            Text(
                "Los lotes anteriores dejan de contar para esta activación. Revise y complete " +
                    "los lotes del inventario nuevo antes del corte.",
            )
        }
    }
    if (confirmActivation) {
        // The checkbox state is turned into a label for the summary, while the raw Boolean is what
        // activateReplacement receives.
        val lossesLabel = if (acceptLosses) "sí" else "no"
        ConfirmOperation(
            "Retirar anterior y activar sustituto",
            "Confirmar corte",
            enabled,
            { confirmActivation = false },
            {
                confirmActivation = false
                scope.launch { activateReplacement(controller, acceptLosses) }
            },
        ) {
            Text("Se comprobará el inventario completo y vigente. El anterior perderá acceso antes de habilitar este equipo.")
            // backupVerified is printed with Boolean's toString, so it shows true or false rather
            // than a label like lossesLabel.
            Text("Pérdidas aceptadas: $lossesLabel. Respaldo verificado: ${view.backupVerified}.")
            Text("Tras el corte deberá iniciar una sesión normal nueva. Consulte la operación hasta completar la revocación CA.")
        }
    }
}
