/*
 * Builds the two invitation screens of the desktop app and the password check behind them.
 * InvitationEntry renders the paste step from an InvitationStage. It shows the error held by an
 * Entry stage and a progress bar while the stage is Checking. InvitationConfirm renders a Ready
 * stage with the invited name, server host, fingerprint, a device name field and two password
 * fields. Both composables only call the InvitationActions callbacks and never change the stage
 * themselves. On create, newPassword compares the two secret inputs, and only a matching password
 * reaches actions.create.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import org.veltetia.core.Invitation
import org.veltetia.desktop.InvitationIntake
import org.veltetia.desktop.InvitationStage

internal const val NEW_PASSWORD_LABEL = "Contraseña (mín. 12)"
internal const val REPEAT_PASSWORD_LABEL = "Repetir contraseña"

@Composable
internal fun InvitationEntry(stage: InvitationStage, enabled: Boolean, actions: InvitationActions) {
    // While the stage is Checking, the paste button is disabled and the progress bar shows, so a
    // second paste cannot start during a check.
    val checking = stage is InvitationStage.Checking
    // Only an Entry stage carries an error. Any other stage gives null, which hides the banner and
    // keeps the first button text.
    val error = (stage as? InvitationStage.Entry)?.error
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        if (error != null) ErrorBanner(error)
        Button(
            onClick = actions.paste,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = enabled && !checking,
            colors = primaryButtonColors(),
            contentPadding = ButtonDefaults.ButtonWithIconContentPadding,
        ) {
            Icon(SdocIcons.ContentPaste, null, Modifier.size(ButtonDefaults.IconSize))
            Spacer(Modifier.width(ButtonDefaults.IconSpacing))
            Text(if (error == null) "Pegar invitación" else "Pegar otra invitación")
        }
        if (checking) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}

@Composable
internal fun InvitationConfirm(stage: InvitationStage.Ready, enabled: Boolean, actions: InvitationActions) {
    val invitation = stage.invitation
    // Keyed on stage, so a new Ready stage resets the name to its suggested deviceName, while
    // recompositions for the same stage keep the user's edits.
    var label by remember(stage) { mutableStateOf(stage.deviceName) }
    // Not keyed on stage, so a message stays visible until the next create press recomputes it.
    var passwordError by remember { mutableStateOf<String?>(null) }
    val password = rememberSecretInput()
    val confirmation = rememberSecretInput()
    val card = CardDefaults.cardColors().containerColor
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(SdocIcons.personFilled, "Persona", tint = MaterialTheme.colorScheme.primary)
            Text(
                invitation.name ?: "Persona invitada",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )
            // Cancel is disabled together with the rest of the form whenever enabled is false.
            HintedIconButton(SdocIcons.close, "Cancelar", actions.cancel, enabled)
        }
        IconChip(SdocIcons.Cloud, "Servidor", InvitationIntake.host(invitation))
        Fingerprint(invitation.fingerprint())
        OutlinedTextField(
            label,
            onValueChange = { label = it },
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Nombre del equipo" },
            enabled = enabled,
            placeholder = { Text("Nombre del equipo") },
            leadingIcon = { Icon(SdocIcons.personFilled, null) },
            singleLine = true,
        )
        SecretField(NEW_PASSWORD_LABEL, password, enabled, card)
        SecretField(REPEAT_PASSWORD_LABEL, confirmation, enabled, card)
        passwordError?.let { ErrorLine(it) }
        PrimaryAction(
            SdocIcons.shieldLock,
            "Crear identidad",
            enabled && label.isNotBlank() && !password.empty && !confirmation.empty,
            Modifier.fillMaxWidth().height(48.dp),
        ) {
            // Example: inputs "abc" and "abd" give a null value and the mismatch message, so
            // create is skipped. Equal inputs give a value and a null error, which clears any
            // earlier message.
            val result = newPassword(password, confirmation)
            passwordError = result.error
            result.value?.let { actions.create(label, it) }
        }
    }
}

@Composable
private fun Fingerprint(text: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Row(
            Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(SdocIcons.fingerprint, "Huella de confianza", Modifier.size(36.dp), MaterialTheme.colorScheme.onSurfaceVariant)
            // Monospace keeps each fingerprint character at the same width, so two fingerprints
            // line up when read side by side.
            Text(
                text,
                modifier = Modifier.weight(1f),
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
    }
}

@Composable
internal fun IconChip(icon: ImageVector, description: String, text: String) {
    Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.secondaryContainer) {
        Row(
            Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The description becomes the icon's content description, so a chip such as the server
            // host is announced by its label as well as its text.
            Icon(icon, description, Modifier.size(18.dp))
            Text(text, style = MaterialTheme.typography.labelLarge)
        }
    }
}

@Composable
internal fun ErrorLine(message: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon is described as "Error" for accessibility, unlike the banner icon, which has no
        // description.
        Icon(SdocIcons.cancel, "Error", Modifier.size(16.dp), MaterialTheme.colorScheme.error)
        Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun ErrorBanner(message: String) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = colors.errorContainer,
        contentColor = colors.onErrorContainer,
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null description leaves only the message text to be announced.
            Icon(SdocIcons.cancel, null, Modifier.size(20.dp))
            Text(message, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// The repeated copy is always wiped; the first copy is kept only when both match.
internal fun newPassword(password: SecretInput, confirmation: SecretInput): NewPassword {
    // A null result from takeSecrets returns the invalid-or-too-long message at once, and no
    // comparison takes place.
    val secrets = takeSecrets(password, confirmation)
        ?: return NewPassword(null, "Contraseña inválida o mayor a 1024 bytes UTF-8.")
    val one = secrets[0]
    val two = secrets[1]
    try {
        // contentEquals compares element by element, so arrays of different lengths never match.
        if (one.contentEquals(two)) {
            return NewPassword(one, null)
        }
        // On a mismatch the first copy is wiped as well, so neither array outlives this call.
        one.fill(0)
        return NewPassword(null, "Las contraseñas no coinciden.")
    } finally {
        // Runs on both return paths. On a match the first array is returned to the caller, so only
        // the repeated copy is cleared here.
        two.fill(0)
    }
}

/**
 * Any exception while reading the clipboard gives null, for example when it holds no text in
 * string form. A non-String result also gives null through the safe cast.
 */
internal fun clipboardText(): String? = try {
    Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
} catch (_: Exception) {
    null
}
