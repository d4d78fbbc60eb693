/*
 * Lets the user pick one device per recipient, a local file and optionally an existing document to
 * replace, then signs, encrypts and publishes through SessionController. The choices live in
 * remembered state keyed by the selected case or recipient list, so they reset when either
 * changes. A direct-mode case first opens a confirmation dialog and publishes with the mode
 * "direct". A joint case publishes straight away with no confirmed mode. Publishing reads the file
 * on the IO dispatcher, then calls uploadFile, reporting one generic message on any failure.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import org.veltetia.core.CaseItem
import org.veltetia.core.DocumentView
import org.veltetia.core.SessionController
import org.veltetia.desktop.DesktopFiles
import org.veltetia.desktop.PersonLabels
import org.veltetia.desktop.SelectedDesktopFile
import java.nio.file.Path

internal const val DIRECT_MODE_QUESTION =
    "Este caso usa modo directo: el cliente y cada abogado recibirán la clave completa " +
        "del documento y podrán abrirlo por separado. ¿Confirma?"

/** The question a direct-mode publication asks before it encrypts. */
@Composable
internal fun DirectModeWarning() {
    Text(DIRECT_MODE_QUESTION, color = MaterialTheme.colorScheme.error)
}

/**
 * Only the exact value "direct" selects the direct text; any other mode is shown as joint, e.g.
 * threshold 2 with three lawyer ids gives "Conjunto: cliente + 2 de 3 abogados".
 */
fun caseModeText(case: CaseItem): String =
    if (case.sharingMode == "direct") {
        "Directo: cada destinatario abre con su clave"
    } else {
        "Conjunto: cliente + ${case.threshold} de ${case.lawyerPersonIds.size} abogados"
    }

@Composable
internal fun UploadControls(controller: SessionController, view: DocumentView, enabled: Boolean, busy: (Boolean) -> Unit, report: (String?) -> Unit) {
    val scope = rememberCoroutineScope()
    val cases by controller.cases.collectAsState()
    // With no selected case nothing is drawn at all.
    val item = view.selectedCase ?: return
    val direct = item.sharingMode == "direct"
    // Keyed on the case id, so switching cases closes a pending confirmation; source and
    // versionTarget below reset the same way.
    var confirmDirect by remember(item.id) { mutableStateOf(false) }
    var source by remember(view.selectedCase?.id) { mutableStateOf<Path?>(null) }
    var versionTarget by remember(view.selectedCase?.id) { mutableStateOf<String?>(null) }
    // Only people with exactly one device are preselected; anyone with two or more has no entry
    // until a radio button is clicked, which keeps publishing disabled. The map is rebuilt
    // whenever view.recipients changes.
    var recipients by remember(view.recipients) {
        mutableStateOf<Map<String, String>>(
            view.recipients.filter { it.devices.size == 1 }
                .associate { it.personId to it.devices.single().deviceId },
        )
    }
    Text("Modo del caso: ${caseModeText(item)}", style = MaterialTheme.typography.titleSmall)
    view.modeWarning?.let {
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleSmall)
    }
    Text(
        "Formatos: TXT UTF-8, PDF, DOCX/XLSX/PPTX, ODT/ODS/ODP, " +
            "JPEG/PNG/GIF/WebP, WAV/MP3/FLAC/OGG/M4A. " +
            "Máximo 16 MiB, incluidos metadatos y cifrado.",
    )
    Text("Destinatarios de esta versión", style = MaterialTheme.typography.titleMedium)
    Text("Elija un dispositivo por persona. Sus otros equipos necesitarán una entrega posterior.")
    view.recipients.forEach { recipient ->
        val personLabel = PersonLabels.label(recipient.personId, cases.people, cases.me)
        // The scheme is appended with a " · " separator only when one is known.
        val keyScheme = PersonLabels.scheme(recipient.personId, cases.people, cases.me)
            ?.let { " · $it" }
            .orEmpty()
        Text("${PersonLabels.kind(recipient.kind)}: $personLabel$keyScheme")
        recipient.devices.forEach { device ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                RadioButton(
                    selected = recipients[recipient.personId] == device.deviceId,
                    onClick = { recipients = recipients + (recipient.personId to device.deviceId) },
                    enabled = enabled,
                )
                Text("${device.label} (${device.deviceClass}) · ${device.deviceId}")
            }
        }
        // A person with no devices can never get an entry, so publishing stays disabled while they
        // are listed.
        if (recipient.devices.isEmpty()) Text("Sin dispositivo disponible para esta persona.")
    }
    // A cancelled chooser returns null, which keeps the previous selection.
    OutlinedButton(onClick = { source = DesktopFiles.chooseInput() ?: source }, enabled = enabled) {
        Text("Seleccionar archivo local")
    }
    source?.let { Text("Archivo seleccionado: ${it.fileName}") }
    val target = versionTarget?.let { "nueva versión de $it (sólo propietario)" } ?: "documento nuevo"
    Text("Carga: $target")
    if (versionTarget != null) {
        TextButton(onClick = { versionTarget = null }, enabled = enabled) { Text("Cancelar versión") }
    }
    view.documents.forEach { document ->
        TextButton(onClick = { versionTarget = document.id }, enabled = enabled) {
            // Offers the next number, e.g. currentVersion 3 shows "Preparar versión 4".
            Text("Preparar versión ${document.currentVersion + 1} de ${document.id}")
        }
    }
    // Every listed recipient needs a chosen device; extra map entries for people no longer listed
    // do not block this check.
    val canPublishFile = enabled &&
        source != null &&
        view.recipients.isNotEmpty() &&
        view.recipients.all { recipients.containsKey(it.personId) }
    fun publish(confirmedMode: String?) {
        // Inputs are captured before launching so later UI changes don't affect this upload.
        val path = checkNotNull(source)
        // A snapshot copy, so radio clicks during the upload cannot change what is sent.
        val choices = recipients.toMap()
        val target = versionTarget
        busy(true)
        report(null)
        scope.launch {
            var input: SelectedDesktopFile? = null
            try {
                // runInterruptible lets cancelling the scope interrupt the blocking read; input is
                // set inside so the finally block can close it.
                runInterruptible(Dispatchers.IO) { input = DesktopFiles.read(path) }
                val file = checkNotNull(input)
                controller.uploadFile(
                    fileName = file.name,
                    mimeClaim = file.mime,
                    content = file.bytes,
                    recipients = choices,
                    replacesDocumentId = target,
                    confirmedSharingMode = confirmedMode,
                )
            } catch (e: Exception) {
                // Any exception, from reading or from uploadFile, ends here with this same
                // message.
                report("No se pudo leer el archivo. Revise su formato, tamaño y disponibilidad.")
            } finally {
                // Closes only a file that was actually read, and always clears busy.
                input?.close()
                busy(false)
            }
        }
    }
    // In direct mode the click only opens the dialog; publishing waits for confirmation.
    Button(onClick = { if (direct) confirmDirect = true else publish(null) }, enabled = canPublishFile) {
        Text("Firmar, cifrar y publicar")
    }
    if (confirmDirect) {
        ConfirmOperation(
            title = "Confirmar modo directo",
            confirmLabel = "Confirmar y cifrar",
            enabled = canPublishFile,
            onDismiss = { confirmDirect = false },
            onConfirm = {
                confirmDirect = false
                publish("direct")
            },
        ) {
            Text("Entiendo que cada destinatario obtiene acceso completo y podrá difundir su copia.")
        }
    }
    if (view.uploadPending) {
        // The retry runs without toggling busy or clearing the report, unlike publish.
        OutlinedButton(onClick = { scope.launch { controller.retryUpload() } }, enabled = enabled) {
            Text("Reintentar carga pendiente")
        }
    }
}
