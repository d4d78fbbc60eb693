/*
 * Builds the Compose controls for three actions on a receiving backup through SessionController:
 * create it, verify it, and restore it. Creating asks for two new destination files and writes the
 * backup and its secret from inside the controller's callback. Verifying and restoring both go
 * through readAndRun, which reads the chosen pair off the UI thread, calls the controller and then
 * closes the inputs. While a read is running, the `reading` flag disables every control. Restoring
 * also needs a current authorization whose source list contains the typed device id.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import org.veltetia.core.SessionController
import org.veltetia.desktop.BackupInputs
import org.veltetia.desktop.DesktopBackupFiles
import org.veltetia.desktop.DesktopFiles
import java.nio.file.Path

@Composable
fun BackupControls(controller: SessionController, enabled: Boolean) {
    // The scope is tied to this composition, so its coroutines are cancelled when the controls
    // leave the screen.
    val scope = rememberCoroutineScope()
    val recovery by controller.recovery.collectAsState()
    // The backup and secret selections survive recomposition and stay null until a file is picked.
    var backup by remember { mutableStateOf<Path?>(null) }
    var backupSecret by remember { mutableStateOf<Path?>(null) }
    var sourceDeviceId by remember { mutableStateOf("") }
    var independentCustody by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var reading by remember { mutableStateOf(false) }
    // Every control is gated on this value, so nothing can start while a read is still running.
    val canUse = enabled && !reading

    Text(
        "El respaldo cifra únicamente la clave X25519. Su secreto aleatorio es independiente de la contraseña local. " +
            "Guarde el archivo y el secreto en ubicaciones separadas fuera del dispositivo.",
    )
    error?.let { Text(it) }
    // Cancelling either dialog returns early and leaves both the error text and any earlier files
    // untouched.
    Button(
        onClick = {
            val output = DesktopFiles.chooseOutput(
                "recepcion.sdbk",
                "Guardar respaldo cifrado en un archivo nuevo",
            ) ?: return@Button
            val key = DesktopFiles.chooseOutput(
                "secreto-respaldo.key",
                "Guardar secreto independiente en otro archivo nuevo",
            ) ?: return@Button
            error = null
            if (output.toAbsolutePath().normalize() == key.toAbsolutePath().normalize()) {
                // Both paths are made absolute and normalized before the comparison, so "./a.key"
                // and "a.key" count as the same file. normalize works only on the path text, so
                // symlinks are not resolved.
                error = "El respaldo y su secreto necesitan destinos distintos."
                return@Button
            }
            scope.launch {
                // The files are written inside the controller's callback, using the backup and
                // secret bytes that the controller supplies.
                controller.createReceivingBackup { backup, secret ->
                    DesktopBackupFiles.write(output, key, backup, secret)
                }
            }
        },
        enabled = canUse,
    ) {
        Text("Crear respaldo cifrado y secreto separado…")
    }
    Text("Una exportación no acredita recuperación. Seleccione ambos archivos guardados y ensaye su restauración.")
    // If the picker is cancelled, `?: backup` keeps the earlier selection rather than clearing it.
    OutlinedButton(
        onClick = {
            backup = DesktopFiles.chooseInput("Seleccionar respaldo cifrado SDBK") ?: backup
        },
        enabled = canUse,
    ) {
        Text(backup?.let { "Respaldo: ${it.fileName}" } ?: "Seleccionar respaldo SDBK…")
    }
    OutlinedButton(
        onClick = {
            backupSecret = DesktopFiles.chooseInput("Seleccionar secreto independiente del respaldo")
                ?: backupSecret
        },
        enabled = canUse,
    ) {
        Text(backupSecret?.let { "Secreto: ${it.fileName}" } ?: "Seleccionar archivo de secreto…")
    }
    Row {
        Checkbox(
            checked = independentCustody,
            onCheckedChange = { independentCustody = it },
            enabled = canUse,
        )
        Text("Confirmo custodia externa y separada del archivo y secreto.")
    }

    // checkNotNull depends on both callers being enabled only when a backup and a secret have been
    // chosen.
    fun readAndRun(restore: Boolean) {
        val selectedBackup = checkNotNull(backup)
        val selectedSecret = checkNotNull(backupSecret)
        // The id is trimmed here, matching the trim used in the authorization check below.
        val sourceDevice = sourceDeviceId.trim()
        // This is set before launching, so the controls are disabled right away and a second click
        // cannot start another read.
        reading = true
        error = null
        scope.launch {
            var files: BackupInputs? = null
            // Any failure while reading or using the pair is reported the same way; the inputs are always closed.
            try {
                // runInterruptible lets cancellation interrupt the blocking read. `files` is
                // assigned inside the lambda so that the finally block can close whatever was
                // opened.
                runInterruptible(Dispatchers.IO) { files = DesktopBackupFiles.read(selectedBackup, selectedSecret) }
                val pair = checkNotNull(files)
                if (restore) {
                    controller.restoreReceivingBackup(sourceDevice, pair.backup, pair.secret)
                } else {
                    controller.verifyReceivingBackup(pair.backup, pair.secret, independentCustody)
                }
            } catch (e: Exception) {
                // A failed read and a controller call that throws show this same message.
                error = "No se pudo leer el par SDBK/secreto. Revise los archivos seleccionados."
            } finally {
                // If the read threw, `files` is still null and there is nothing to close.
                files?.close()
                reading = false
            }
        }
    }

    // Verifying also needs the custody checkbox, and its value is passed on to the controller.
    Button(
        onClick = { readAndRun(false) },
        enabled = canUse && backup != null && backupSecret != null && independentCustody,
    ) {
        Text("Verificar par y acreditar recuperación…")
    }
    RecoveryField(
        label = "Dispositivo antiguo autorizado al que pertenece el respaldo",
        value = sourceDeviceId,
        enabled = canUse,
        onChange = { sourceDeviceId = it },
    )
    val authorization = recovery.authorization
    // The expiry is compared in whole epoch seconds. At 999_500 ms, now is 999, so an expiresAt of
    // 1000 is still valid. At 1_000_000 ms, now is 1000 and it has expired. A null authorization
    // gives false.
    val authorizedSource = authorization?.let {
        it.state in listOf("pending", "ready") &&
            it.expiresAt > System.currentTimeMillis() / 1000 &&
            sourceDeviceId.trim() in it.sourceDeviceIds
    } ?: false
    // This hint appears whenever the authorization check blocks restoring.
    if (!authorizedSource) {
        Text("Consulte una autorización vigente e indique una de sus fuentes antes de restaurar.")
    }
    OutlinedButton(
        onClick = { readAndRun(true) },
        enabled = canUse && backup != null && backupSecret != null && authorizedSource,
    ) {
        Text("Restaurar partes autorizadas del dispositivo anterior…")
    }
    Text(
        "La restauración antigua sólo migra partes autorizadas. No restaura la firma ni reemplaza la identidad nueva.",
    )
}
