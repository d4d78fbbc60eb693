/*
 * Shows the identity's signature scheme and, for an enrolled identity on profile 2, a collapsible
 * form that exports its signing key pair. On click, the two secret inputs are taken as byte arrays
 * and checked for match and minimum length. Two save paths are then chosen and checked together
 * with EvidenceFiles.pairProblem. Export runs in a coroutine through controller.exportSigningKeys,
 * whose callback writes both PEM halves. Every password array is zeroed on every path, and the
 * coroutine takes over clearing the first one once it is launched.
 */
package org.veltetia.desktop.ui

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
import java.nio.file.Path
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.veltetia.core.SessionController
import org.veltetia.core.SignatureProfiles
import org.veltetia.desktop.EvidenceFiles

/**
 * Export of an enrolled identity's signing key pair. The private half
 * is encrypted with a password chosen here; both halves are written to
 * paths the user picks. Mismatched confirmation and too-short passwords
 * are caught before export runs.
 */
@Composable
fun SigningKeyControls(controller: SessionController, busy: Boolean) {
    // Collected as Compose state, so the profile and enrollment gate below is evaluated again
    // whenever the controller publishes a new state.
    val state by controller.state.collectAsState()
    var expanded by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Text("Esquema de firma: ${SignatureProfiles.label(state.signatureProfile)}")

    // Key export is offered only for signature profile 2 once enrolled.
    if (state.signatureProfile != 2 ||
        state.enrollmentState !in ENROLLED_STATES
    ) {
        return
    }
    OutlinedButton(
        enabled = !busy,
        onClick = { expanded = !expanded },
    ) { Text("Exportar clave de firma") }
    // Returning here leaves the secret inputs out of composition, so their remembered values are
    // dropped and the form starts empty when it is reopened.
    if (!expanded) return

    val password = rememberSecretInput()
    val confirmation = rememberSecretInput()
    SecretField(
        "Contraseña de la clave privada (al menos $EXPORT_PASSWORD_MIN_BYTES caracteres)",
        password,
        enabled = !busy,
    )
    SecretField("Repetir contraseña", confirmation, enabled = !busy)
    problem?.let { message ->
        Text(message, color = MaterialTheme.colorScheme.error)
    }
    OutlinedButton(
        enabled = !busy,
        onClick = {
            problem = null
            val values = takeSecrets(password, confirmation) ?: run {
                problem = "La contraseña no es válida o es demasiado larga."
                return@OutlinedButton
            }
            val (first, second) = values
            // Once the export coroutine owns the password, it clears it itself.
            var handedOn = false
            try {
                problem = when {
                    !first.contentEquals(second) -> "Las contraseñas no coinciden."
                    // The check counts array elements, so an 11-element array is rejected and one
                    // of 12 passes.
                    first.size < EXPORT_PASSWORD_MIN_BYTES ->
                        "La contraseña necesita al menos $EXPORT_PASSWORD_MIN_BYTES caracteres."
                    else -> null
                }
                if (problem != null) return@OutlinedButton
                // A null result means a save dialog was cancelled, so nothing is exported and no
                // message is shown.
                chooseTargets()?.let { (private, public) ->
                    problem = EvidenceFiles.pairProblem(private, public)
                    if (problem != null) return@OutlinedButton
                    // ATOMIC start keeps the coroutine from being cancelled before it begins, so
                    // its finally block, which zeroes the first password, always runs.
                    scope.launch(start = CoroutineStart.ATOMIC) {
                        try {
                            controller.exportSigningKeys(first) { encrypted, verifying ->
                                EvidenceFiles.writePair(
                                    private,
                                    public,
                                    encrypted,
                                    verifying,
                                )
                            }
                        } finally {
                            first.fill(0x00)
                        }
                    }
                    handedOn = true
                    expanded = false
                }
            } finally {
                // The confirmation array never leaves this handler, so it is always cleared here.
                second.fill(0x00)
                // This covers the validation failure, cancelled dialog and bad path pair cases;
                // after a launch, only the coroutine clears the first password.
                if (!handedOn) first.fill(0x00)
            }
        },
    ) { Text("Exportar clave") }
}

private fun chooseTargets(): Pair<Path, Path>? {
    // If the first dialog is cancelled, the second one is never shown.
    val private = EvidenceFiles.chooseSave("Guardar clave privada (PEM cifrado)") ?: return null
    val public = EvidenceFiles.chooseSave("Guardar clave pública (PEM)") ?: return null
    return private to public
}

private const val EXPORT_PASSWORD_MIN_BYTES = 12

private val ENROLLED_STATES = listOf("active", "provisioning")
