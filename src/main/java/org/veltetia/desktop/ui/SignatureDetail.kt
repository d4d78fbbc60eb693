/*
 * Shows a signed version's details and offers three actions: copy the base64 signature to the
 * system clipboard, export the envelope with its signature sidecar, or remove the signature.
 * Export asks for a destination and derives the sidecar path from it. If the two paths conflict,
 * it stops and shows an inline message. Otherwise the controller hands evidence and signature data
 * to a callback that writes both files inside a coroutine. The error message is keyed on the
 * signature, so showing another signature clears a stale message.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.nio.file.Path
import kotlinx.coroutines.launch
import org.veltetia.core.SessionController
import org.veltetia.core.SignatureProfiles
import org.veltetia.core.VersionSignatureInfo
import org.veltetia.desktop.EvidenceFiles

/**
 * Firma de una versión firmada: esquema, identidad del autor y huella del sobre, con la firma
 * en base64 copiable o exportable junto al sobre.
 */
@Composable
fun SignatureDetail(controller: SessionController, signature: VersionSignatureInfo, enabled: Boolean) {
    val scope = rememberCoroutineScope()
    var error by remember(signature) { mutableStateOf<String?>(null) }

    // Pide destino, comprueba que sobre y fichero adjunto no choquen y los escribe en segundo plano.
    fun exportSidecar() {
        // Cleared first so that a message from an earlier attempt doesn't linger when the user
        // cancels the save dialog.
        error = null
        // For document "d1" at version 3 this suggests "d1-v3.sdev".
        val suggested = "${signature.documentId}-v${signature.version}.sdev"
        val dest: Path = EvidenceFiles.chooseSave("Guardar sobre firmado", suggested) ?: return
        val sidecar = EvidenceFiles.sidecarPath(dest)
        // A non-null result is shown to the user and ends the export before any file is written.
        EvidenceFiles.pairProblem(dest, sidecar)?.let {
            error = it
            return
        }
        // Only the file name, not the full path, is passed to the controller.
        val name = dest.fileName.toString()
        scope.launch {
            controller.exportSignature(name) { evidence, sig ->
                EvidenceFiles.writePair(dest, sidecar, evidence, sig)
            }
        }
    }

    HorizontalDivider()
    Text(
        "Firma de ${signature.documentId} · versión ${signature.version}",
        style = MaterialTheme.typography.titleMedium,
    )
    Text("Esquema: ${SignatureProfiles.label(signature.profile)}")
    RecoveryText("Equipo autor: ${signature.authorDeviceId}")
    RecoveryText("Huella de firma del autor: ${signature.signerKeyId}")
    RecoveryText("SHA3-256 del sobre: ${signature.envelopeSha3} · ${signature.envelopeBytes} bytes")
    Text("Firma en base64")
    SelectionContainer {
        Text(signature.signatureBase64, fontFamily = FontFamily.Monospace)
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedButton(onClick = { copy(signature.signatureBase64) }) {
            Text("Copiar firma")
        }
        // Only this button depends on enabled, so copying and removing the signature stay
        // available.
        OutlinedButton(
            onClick = { exportSidecar() },
            enabled = enabled,
        ) { Text("Exportar sobre + .sig.json") }
        OutlinedButton(onClick = { scope.launch { controller.clearSignature() } }) {
            Text("Quitar firma")
        }
    }
}

private fun copy(text: String) {
    // With a null owner, nothing is notified when another program later replaces the clipboard
    // contents.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}
