/*
 * Shows an export button that opens a confirmation dialog; confirming asks for a directory,
 * derives a subfolder from the document id and version, and checks it with
 * EvidenceFiles.directoryProblem. A reported problem is kept in error and shown as error-coloured
 * text; otherwise a coroutine has the controller export the evidence and write the files through
 * its callback.
 */
package org.veltetia.desktop.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.launch
import org.veltetia.core.SessionController
import org.veltetia.core.exportEndorsementEvidence
import org.veltetia.desktop.EvidenceFiles

/** Exportación de evidencia a una carpeta elegida por el usuario. */
@Composable
fun EvidenceExportButton(controller: SessionController, target: VersionRef, enabled: Boolean) {
    // The export runs in this scope, so it is cancelled if the button leaves the composition.
    val scope = rememberCoroutineScope()
    val confirm = remember { mutableStateOf(false) }
    // Se limpia al cambiar la versión seleccionada.
    val error = remember(target) { mutableStateOf<String?>(null) }
    SecondaryAction(
        icon = SdocIcons.Download,
        text = "Exportar evidencia…",
        enabled = enabled,
        onClick = { confirm.value = true },
    )
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (confirm.value) {
        // For a documentId of "abcdef123456" and version 3, the subfolder is
        // evidencia-abcdef12-v3; an id shorter than eight characters is used whole.
        ConfirmOperation(
            title = "Exportar paquete de evidencia",
            confirmLabel = "Elegir carpeta…",
            enabled = enabled,
            onDismiss = { confirm.value = false },
            onConfirm = {
                confirm.value = false
                error.value = null
                val directory = EvidenceFiles.chooseDirectory("Carpeta donde se creará el paquete de evidencia") ?: return@ConfirmOperation
                // Subcarpeta propia con prefijo 'evidencia-' dentro de la carpeta elegida.
                val folder = directory.resolve("evidencia-${target.documentId.take(8)}-v${target.version}")
                val problem = EvidenceFiles.directoryProblem(folder)
                if (problem != null) {
                    // The dialog is already closed at this point, so this message is the only
                    // feedback, and nothing is exported.
                    error.value = problem
                    return@ConfirmOperation
                }
                scope.launch {
                    controller.exportEndorsementEvidence { files ->
                        EvidenceFiles.writeDirectory(folder, files)
                    }
                }
            },
        ) {
            Text(
                "Las favoritas disponibles, la cadena pendiente y la evidencia criptográfica " +
                    "se escribirán en una carpeta nueva que elijas. El paquete no contiene " +
                    "claves privadas ni contraseñas. Aviso: archivos, documentos y aprobaciones " +
                    "suficientes pueden identificarte como firmante."
            )
        }
    }
}
