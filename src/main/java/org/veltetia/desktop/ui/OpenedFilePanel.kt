/*
 * Renders the panel for a file the session has opened, showing its name, MIME type, size and, when
 * a version is known, its document id, version number and sharing mode. When the view allows
 * rotation, the panel offers only re-encryption controls, and only for non-direct sharing.
 * Otherwise it shows a text preview or a notice, followed by an explicit export path. Export and
 * closing both run on the composition's coroutine scope through the SessionController.
 */
package org.veltetia.desktop.ui

import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import org.veltetia.core.DocumentView
import org.veltetia.core.SessionController
import org.veltetia.desktop.DesktopFiles
import org.veltetia.desktop.PersonLabels

@Composable
fun OpenedFilePanel(controller: SessionController, view: DocumentView, enabled: Boolean) {
    val scope = rememberCoroutineScope()
    // Nothing is drawn when no file is open, so this early return also hides the close button.
    val file = view.opened ?: return
    val version = view.openedVersion
    // A null version counts as not direct, so the rotation controls still appear when no version
    // is known.
    val direct = version?.sharingMode == "direct"
    HorizontalDivider()
    Text("Archivo autenticado: ${file.name}", style = MaterialTheme.typography.titleMedium)
    Text("${file.mime} · ${file.size} bytes")
    version?.let {
        val reparto = if (direct) "directo" else "conjunto"
        Text("Documento ${PersonLabels.shortId(it.documentId)} · versión ${it.version} · reparto $reparto")
    }

    if (view.canRotateOpened) {
        Text("Esta apertura autoriza únicamente volver a cifrar y publicar una versión nueva.")
        // In rotation mode the preview and export are withheld, and direct sharing gets only the
        // notice.
        if (!direct) RotationControls(controller, view, enabled = enabled)
    } else {
        file.previewText?.let { Text(it) } ?: Text(
            "Este formato se exporta mediante una decisión explícita; no se abre en otra aplicación.",
        )
        Text("La exportación crea una copia descifrada bajo su responsabilidad. No se sobrescriben archivos existentes.")
        Button(
            enabled = enabled,
            onClick = {
                val target = DesktopFiles.chooseOutput(file.name)
                // Nothing is exported when the destination dialog is cancelled.
                if (target != null) scope.launch {
                    // The callback ignores its first two arguments and writes only the bytes to
                    // the chosen target.
                    controller.exportOpenedFile { _, _, bytes ->
                        DesktopFiles.writeNew(target, bytes)
                    }
                }
            },
        ) { Text("Exportar copia descifrada") }
        Text(
            "Puede firmar la conformidad de esta versión en la sección Firmas.",
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // The close button is shown in both the rotation and export modes.
    OutlinedButton(
        enabled = enabled,
        onClick = { scope.launch { controller.clearOpenedFile() } },
    ) { Text("Cerrar apertura y limpiar secretos") }
}
