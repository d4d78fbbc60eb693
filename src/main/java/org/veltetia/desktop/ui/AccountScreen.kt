/*
 * Compose sections for account management, each showing fields of the runtime's observed view and
 * starting DesktopRuntime actions in a scope remembered by that composable. Every section reads
 * runtime.view through collectAsState, so it recomposes when the view changes. The view's busy
 * flag disables every action button while runtime work is under way. Password fields appear only
 * after the toggle is opened, and changePassword runs only when takeSecrets returns a non-null
 * result.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.launch
import org.veltetia.desktop.DesktopRuntime

/** Account, enrollment state, signing key and password management for this desktop runtime. */
@Composable
fun AccountScreen(runtime: DesktopRuntime) {
    val view by runtime.view.collectAsState()
    Text("Cuenta y equipo", style = MaterialTheme.typography.titleLarge)
    EnrollmentStatus(runtime, view.busy)
    HorizontalDivider()
    // The signing key section is composed only while a document session exists. Its dividers stay
    // either way.
    runtime.documentSession?.let { document -> SigningKeyControls(document, view.busy) }
    HorizontalDivider()
    PasswordChange(runtime, view.busy)
}

@Composable
fun EnrollmentStatus(runtime: DesktopRuntime, busy: Boolean) {
    val scope = rememberCoroutineScope()
    val view by runtime.view.collectAsState()
    Text("Alta de este equipo", style = MaterialTheme.typography.titleMedium)
    // Each field is shown only when the session and that field are both non-null, so with no
    // session only the heading and buttons appear.
    view.session?.enrollmentState?.let { state ->
        Text("Estado de inscripción: $state")
    }
    view.session?.enrollmentId?.let { enrollment ->
        SelectionContainer {
            Text("ID de inscripción: $enrollment")
        }
    }
    // expiresAt is read as epoch seconds, and Instant prints it as ISO-8601 in UTC.
    view.session?.expiresAt?.let { expiresAt ->
        Text("Vencimiento de la sesión: ${Instant.ofEpochSecond(expiresAt)}")
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Button(onClick = { scope.launch { runtime.enroll() } }, enabled = !busy) { Text("Generar o continuar") }
        OutlinedButton(onClick = { scope.launch { runtime.refreshEnrollment() } }, enabled = !busy) { Text("Consultar estado") }
    }
    // A null state is never in the list, so with no session the restart button stays hidden.
    // Matching is exact and case-sensitive.
    if (view.session?.enrollmentState in ENDED_ENROLLMENT_STATES) {
        OutlinedButton(onClick = { scope.launch { runtime.restartEnrollment() } }, enabled = !busy) {
            Text("Limpiar intento y generar uno nuevo")
        }
    }
}

@Composable
private fun PasswordChange(runtime: DesktopRuntime, busy: Boolean) {
    val scope = rememberCoroutineScope()
    var expanded by remember { mutableStateOf(false) }
    // invalid changes only on a submit click, so the error stays visible while the user edits
    // until the next attempt.
    var invalid by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { expanded = !expanded }, enabled = !busy) { Text("Cambiar contraseña") }
    // Returning early drops the secret inputs from composition, so their remembered values are
    // forgotten and reopening starts with fresh inputs.
    if (!expanded) return
    val current = rememberSecretInput()
    val replacement = rememberSecretInput()
    SecretField(
        label = "Contraseña actual",
        input = current,
        enabled = !busy,
    )
    SecretField(
        label = "Nueva contraseña (al menos 12 caracteres)",
        input = replacement,
        enabled = !busy,
    )
    if (invalid) Text("Contraseña inválida o mayor a 1024 bytes UTF-8.", color = MaterialTheme.colorScheme.error)
    Text(
        "Una copia anterior conserva su contraseña anterior. Este cambio no revoca el dispositivo.",
        style = MaterialTheme.typography.bodySmall,
    )
    Button(
        onClick = {
            val values = takeSecrets(current, replacement)
            invalid = values == null
            if (values != null) scope.launch {
                // The two values are used by position, in the order current and replacement were
                // given to takeSecrets.
                runtime.changePassword(values[0], values[1])
            }
        },
        enabled = !busy,
    ) { Text("Actualizar contraseña") }
}

/**
 * Enrollment states for which the restart button is offered.
 */
private val ENDED_ENROLLMENT_STATES = listOf("rejected", "expired", "blocked", "canceled")
