/*
 * Renders the desktop controls for handing delivery items between devices of the same person: it
 * lets the user pick source and target devices, prepare or load a batch, select items, and
 * transfer, accept, close or cancel. Every action is a SessionController suspend call launched on
 * the composition's coroutine scope, and what is drawn comes from the RecoveryView passed in, not
 * from the calls' return values. Local state holds typed ids, the item awaiting each confirmation
 * dialog, and the set of items marked lost. Transfer, acceptance, closing and cancelling always go
 * through ConfirmOperation, so the controller is called only from a dialog's confirm handler.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.time.Instant
import org.veltetia.core.DeliveryItemInfo
import org.veltetia.core.DeliveryLossSelection
import org.veltetia.core.RecoveryView
import org.veltetia.core.SessionController

/**
 * The enabled flag gates every interactive control here, so while it is false nothing can be
 * launched. The view's canComplete, canDeliver and canAccept flags decide which action buttons
 * appear at all.
 */
@Composable
@Suppress("CyclomaticComplexMethod", "LongMethod")
fun DeliveryControls(controller: SessionController, view: RecoveryView, enabled: Boolean) {
    // This scope belongs to the composition, so calls launched from it are cancelled if these
    // controls leave the composition.
    val scope = rememberCoroutineScope()
    var source by remember { mutableStateOf("") }
    var target by remember { mutableStateOf("") }
    var batchId by remember { mutableStateOf("") }
    var transferItem by remember { mutableStateOf<DeliveryItemInfo?>(null) }
    var acceptItem by remember { mutableStateOf<DeliveryItemInfo?>(null) }
    val batch = view.batch
    // Keyed on the batch id, so loading or creating a different batch starts with an empty loss
    // selection, while recompositions for the same batch keep it.
    var lostItems by remember(batch?.id) { mutableStateOf(emptySet<String>()) }
    // Recomputed on every recomposition, so checkboxes and the close dialog use the reconciled set
    // at once, before the effect below stores it.
    val lost = DeliveryLossSelection.reconcile(lostItems, view.items)
    // Keep the stored selection in line with the current items.
    LaunchedEffect(view.items) {
        lostItems = DeliveryLossSelection.reconcile(lostItems, view.items)
    }
    // These flags only open and close dialogs; the controller is not called until the user
    // confirms.
    var finishConfirmation by remember { mutableStateOf(false) }
    var cancelConfirmation by remember { mutableStateOf(false) }

    HorizontalDivider()
    Text("Entregas entre equipos de la misma persona", style = MaterialTheme.typography.titleMedium)
    RecoveryField("Dispositivo origen", source, enabled) { source = it }
    RecoveryField("Dispositivo destino", target, enabled) { target = it }
    // Each listed device gets an origin and a destination button that overwrite whatever id was
    // typed into the matching field.
    view.devices.forEach { device ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = { source = device.id },
                modifier = Modifier.weight(1f),
                enabled = enabled,
            ) { Text("Origen: ${device.label}") }
            OutlinedButton(
                onClick = { target = device.id },
                modifier = Modifier.weight(1f),
                enabled = enabled,
            ) { Text("Destino: ${device.label}") }
        }
    }
    // Only enabled once both ids are non-blank; the new batch reaches the screen through the next
    // view, not through this call's result.
    OutlinedButton(
        onClick = { scope.launch { controller.createDeliveryBatch(source, target) } },
        enabled = enabled && source.isNotBlank() && target.isNotBlank(),
    ) { Text("Preparar lote") }

    RecoveryField("ID de lote existente", batchId, enabled) { batchId = it }
    OutlinedButton(
        onClick = { scope.launch { controller.loadDeliveryBatch(batchId) } },
        enabled = enabled && batchId.isNotBlank(),
    ) { Text("Cargar lote") }

    if (batch != null) {
        // A batch with no single source device is shown with the authorised-sources label instead.
        val sourceDevice = batch.sourceDeviceId ?: "fuentes autorizadas"
        RecoveryText("Lote ${batch.id} · ${batch.state} · ${batch.itemCount} elementos")
        RecoveryText("Origen: $sourceDevice · destino: ${batch.targetDeviceId}")
        // expiresAt is read as epoch seconds and printed through Instant's ISO-8601 UTC text.
        Text("Vence: ${Instant.ofEpochSecond(batch.expiresAt)}")
        OutlinedButton(
            onClick = { scope.launch { controller.refreshDeliveryBatch(batch.id) } },
            enabled = enabled,
        ) { Text("Sincronizar lote") }
        view.items.forEach { item ->
            OutlinedButton(
                onClick = { scope.launch { controller.selectDeliveryItem(item.id) } },
                enabled = enabled,
            ) { Text("${item.documentId} · v${item.version} · ${item.state}") }
            // Only items that canDeclare accepts get a loss checkbox; others show just their
            // selection button.
            if (DeliveryLossSelection.canDeclare(item)) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Checkbox(
                        checked = item.id in lost,
                        onCheckedChange = { checked -> lostItems = if (checked) lost + item.id else lost - item.id },
                        enabled = enabled && batch.state == "pending",
                    )
                    Text("Declarar pérdida de ${item.id}")
                }
            }
        }
        if (view.canComplete) {
            OutlinedButton(onClick = { finishConfirmation = true }, enabled = enabled) {
                Text("Cerrar inventario")
            }
        }
        // A follow-up batch is offered only when the batch reports more items and is in one of
        // finishedBatchStates.
        val canContinue = batch.hasMore && batch.state in finishedBatchStates
        if (canContinue) {
            OutlinedButton(
                onClick = { scope.launch { controller.createNextDeliveryBatch() } },
                enabled = enabled,
            ) { Text("Crear siguiente lote") }
        }
        if (batch.state == "pending") {
            OutlinedButton(onClick = { cancelConfirmation = true }, enabled = enabled) {
                Text("Cancelar lote")
            }
        }
    }

    // The selected item comes from the view, so selecting one only changes what is shown after the
    // controller updates the view.
    val current = view.selectedItem
    if (current != null) {
        DeliveryIdentity(current)
        if (view.canDeliver) {
            // Only records the item; the confirmation dialog below does the transfer.
            Button(onClick = { transferItem = current }, enabled = enabled) { Text("Entregar parte") }
        }
        if (view.canAccept) {
            Button(onClick = { acceptItem = current }, enabled = enabled) { Text("Aceptar entrega") }
        }
    }
    // The item is captured when the button is pressed, so the dialog keeps showing it even if the
    // selection changes meanwhile.
    transferItem?.let { item ->
        ConfirmOperation(
            title = "Entregar parte al dispositivo indicado",
            confirmLabel = "Confirmar entrega",
            enabled = enabled,
            onDismiss = { transferItem = null },
            onConfirm = {
                transferItem = null
                scope.launch { controller.transferReceivedShare(item.id) }
            },
        ) {
            DeliveryIdentity(item)
            view.batch?.let { Text("Vence: ${Instant.ofEpochSecond(it.expiresAt)}") }
            Text("Se conserva su posición en el quórum. No se copia la identidad ni se reconstruye el documento.")
        }
    }
    acceptItem?.let { item ->
        ConfirmOperation(
            title = "Aceptar entrega verificada",
            confirmLabel = "Verificar y aceptar",
            enabled = enabled,
            onDismiss = { acceptItem = null },
            onConfirm = {
                acceptItem = null
                scope.launch { controller.acceptVerifiedShare(item.id) }
            },
        ) {
            DeliveryIdentity(item)
            Text("El acuse se enviará después de verificar y guardar durablemente el paquete cifrado.")
        }
    }
    if (finishConfirmation) {
        // An empty lost set means a full close; any lost ids switch both the button label and the
        // warning to an explicit loss close.
        val confirmLabel = if (lost.isEmpty()) "Confirmar cierre" else "Aceptar pérdidas y cerrar"
        val lossWarning = if (lost.isEmpty()) {
            "Se exige que todos los elementos procesables estén aceptados."
        } else {
            "Pérdidas explícitas: ${lost.joinToString()}. No se presentará como recuperación completa."
        }
        ConfirmOperation(
            title = "Cerrar inventario",
            confirmLabel = confirmLabel,
            enabled = enabled,
            onDismiss = { finishConfirmation = false },
            onConfirm = {
                finishConfirmation = false
                scope.launch { controller.finishDeliveryInventory(lost) }
            },
        ) {
            Text("Lote: ${view.batch?.id}")
            Text(lossWarning)
        }
    }
    // The dialog text says already accepted deliveries are kept.
    if (cancelConfirmation) {
        ConfirmOperation(
            title = "Cancelar lote",
            confirmLabel = "Cancelar pendientes",
            enabled = enabled,
            onDismiss = { cancelConfirmation = false },
            onConfirm = {
                cancelConfirmation = false
                scope.launch { controller.cancelDeliveryBatch() }
            },
        ) { Text("Se conservarán las entregas ya aceptadas. Lote: ${view.batch?.id}") }
    }
}

@Composable
private fun DeliveryIdentity(item: DeliveryItemInfo) {
    // Items with no source device show a fixed no-recoverable-source label.
    val source = item.sourceDeviceId ?: "sin fuente recuperable"
    RecoveryText("Elemento: ${item.id} · lote: ${item.batchId}")
    RecoveryText("Documento: ${item.documentId} · versión ${item.version}")
    RecoveryText("Origen: $source · destino: ${item.targetDeviceId}")
    Text("Participación: ${item.role} · índice ${item.shareIndex} · ${item.state}")
    RecoveryText("Huella de firma destino: ${item.targetSigningKeyHash}")
    RecoveryText("Pública receptora destino: ${item.targetReceivingPublicKey}")
}

/**
 * States in which a batch with remaining items may be followed by the next batch.
 */
private val finishedBatchStates = listOf(
    "complete",
    "complete_with_losses",
)
