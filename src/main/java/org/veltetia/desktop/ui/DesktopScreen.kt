/*
 * Drives the desktop start screen shown before a profile is unlocked. DesktopScreen watches the
 * runtime's view state and, until a profile exists and is unlocked, renders StartScreen, which
 * picks one of four bodies: unlock, manual profile creation, invitation entry or invitation
 * confirmation. User actions come back through callbacks that DesktopScreen turns into coroutines
 * on its remembered scope, and failures go to a shared error state shown above the form. The
 * InvitationFlow's stage and manual flag decide which invitation body appears. The profile config
 * file is read by two size-capped loaders: a strict one that throws and a lenient one that returns
 * null.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import org.veltetia.core.ProfileConfig
import org.veltetia.core.ProfileJson
import org.veltetia.desktop.DesktopFiles
import org.veltetia.desktop.DesktopRuntime
import org.veltetia.desktop.DesktopView
import org.veltetia.desktop.InvitationStage

/**
 * Upper bound of 16,384 bytes, checked before a config file is read: loadProfileConfig fails on
 * larger files while configuredPurpose returns null.
 */
private const val MAX_CONFIG_BYTES = 16_384L

// Fallback actions: nothing to receive or cancel, and a submitted password is only wiped.
private val NO_INVITATION_ACTIONS = InvitationActions({}, {}, { _, password -> password.fill(0) })

/**
 * Each pair is a stored purpose value and its on-screen label; the values are the ones
 * enrollmentVerb and the "replace" checks below match on. Order matters because CreateProfileForm
 * lays them out two per row.
 */
val PURPOSE_OPTIONS: List<Pair<String, String>> = listOf(
    "initial" to "Primer equipo",
    "link" to "Equipo adicional",
    "replace" to "Sustituir equipo",
    "recover" to "Recuperar",
)

/**
 * Purpose preselected in CreateProfileForm until a readable config file supplies its own.
 */
const val DEFAULT_PURPOSE = "initial"

/**
 * Label for the create button; the else branch covers "initial", null and any unlisted value, so
 * an unknown purpose reads as "Crear identidad".
 */
fun enrollmentVerb(purpose: String?): String = when (purpose) {
    "link" -> "Añadir equipo"
    "recover" -> "Recuperar"
    "replace" -> "Sustituir equipo"
    else -> "Crear identidad"
}

/**
 * While the view has no profile or is locked, this composable owns the coroutine scope, the error
 * text and the invitation flow that feed StartScreen.
 */
@Composable
internal fun DesktopScreen(runtime: DesktopRuntime, configurationPath: String) {
    val view by runtime.view.collectAsState()
    // Once both flags hold, the whole start UI is replaced, and returning here means none of the
    // state below is created for the unlocked case.
    if (view.hasProfile && view.unlocked) {
        UnlockedShell(runtime); return
    }
    val scope = rememberCoroutineScope()
    // Shared error text: the report callback sets it directly, create and invitation submit clear
    // it first, and createProfile and submitInvitation receive it to write their own failures.
    val error = remember { mutableStateOf<String?>(null) }
    // Keyed on scope, so the flow is rebuilt only if the composition's scope changes; its checker
    // runs checkInvitation on Dispatchers.IO.
    val invitation = remember(scope) {
        InvitationFlow(scope) { current ->
            withContext(Dispatchers.IO) { checkInvitation(current) }
        }
    }
    TraceStartFrame {
        // The receive action pastes the clipboard text, using an empty string when there is none.
        // The submit action reads the stage at click time; if it is no longer Ready, the cast
        // yields null and that null is what submitInvitation receives.
        StartScreen(
            view, configurationPath, error.value, { error.value = it }, { path, password, purpose, predecessor ->
                error.value = null; scope.launch { openRuntime(runtime, password, path, purpose, predecessor, error) }
            }, { password -> scope.launch { unlockRuntime(runtime, password) } },
            invitation.stage, InvitationActions({ invitation.receive(clipboardText().orEmpty()) }, invitation::cancel) { current, password ->
                val ready = invitation.stage as? InvitationStage.Ready; error.value = null; scope.launch {
                    submitInvitation(ready, runtime, current, password, error)
                }
            }, invitation.manual, invitation::switchMode,
        )
    }
}

@Composable
internal fun StartScreen(
    view: DesktopView, configurationPath: String, error: String?, report: (String?) -> Unit,
    create: (String, ByteArray, String, String?) -> Unit, unlock: (ByteArray) -> Unit,
    invitation: InvitationStage = InvitationStage.Entry(), invitationActions: InvitationActions = NO_INVITATION_ACTIONS,
    manual: Boolean = false, switchMode: () -> Unit = {},
) {
    // Every control is disabled for as long as the runtime reports busy.
    val scroll = rememberScrollState(); val enabled = !view.busy
    // The unlock panel is slightly narrower than the creation and invitation panels.
    val panelWidth = if (view.hasProfile) 528.dp else 560.dp
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // heightIn(min = maxHeight) makes the scrolling column at least as tall as the viewport,
        // so Arrangement.Center centres short content vertically while taller content still
        // scrolls.
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).heightIn(min = maxHeight).padding(vertical = 48.dp),
            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                Modifier.widthIn(max = panelWidth).fillMaxWidth().padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.Start,
            ) {
                Brand(view.hasProfile)
                // True only for the plain invitation entry step of a new profile; that step
                // renders without a card, while unlock, manual creation and confirmation sit
                // inside one.
                val invitationEntry = !view.hasProfile && !manual && invitation !is InvitationStage.Ready
                StartPanel(!invitationEntry) {
                    if (view.message.isNotBlank()) Text(view.message)
                    if (view.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    error?.let { ErrorLine(it) }
                    // The first match wins: an existing profile always shows unlock, then manual
                    // mode shows the creation form, then a Ready stage shows confirmation, and any
                    // other stage shows entry.
                    if (view.hasProfile) UnlockForm(enabled, report, unlock) else if (manual) CreateProfileForm(
                        configurationPath,
                        enabled,
                        create,
                    ) else if (invitation is InvitationStage.Ready) InvitationConfirm(
                        invitation,
                        enabled,
                        invitationActions,
                    ) else InvitationEntry(invitation, enabled, invitationActions)
                }
                // The mode toggle appears only before a profile exists and is hidden during
                // confirmation, so the mode cannot be switched while an invitation awaits
                // confirmation.
                if (!view.hasProfile && invitation !is InvitationStage.Ready) TextButton(
                    switchMode,
                    Modifier.align(Alignment.CenterHorizontally),
                    enabled = enabled,
                ) {
                    // The icon and label name the mode the button switches to, not the current
                    // one.
                    Icon(
                        if (manual) SdocIcons.ContentPaste else SdocIcons.Settings,
                        null,
                        Modifier.size(ButtonDefaults.IconSize),
                    ); Spacer(
                    Modifier.width(ButtonDefaults.IconSpacing),
                ); Text(if (manual) "Usar invitación" else "Configuración manual")
                }
            }
        }
        // The scrollbar sits on the right edge of the full box, outside the width-capped column,
        // and shares its scroll state.
        VerticalScrollbar(
            rememberScrollbarAdapter(scroll),
            Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(end = 8.dp),
        )
    }
}

/**
 * When card is true, wraps content in a full-width Card with 24 dp inner padding; otherwise the
 * same column is emitted bare with no padding.
 */
@Composable
private fun StartPanel(card: Boolean, content: @Composable () -> Unit) {
    val body: @Composable () -> Unit = {
        Column(
            if (card) Modifier.padding(24.dp) else Modifier,
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) { content() }
    }
    if (card) Card(Modifier.fillMaxWidth()) { body() } else body()
}

/**
 * locked is the hasProfile flag; the lock icon carries a content description, while the shield
 * icon is decorative with a null description.
 */
@Composable
private fun Brand(locked: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            if (locked) SdocIcons.LockFilled else SdocIcons.ShieldLockFilled,
            if (locked) "Bloqueado" else null,
            Modifier.size(48.dp),
            MaterialTheme.colorScheme.primary,
        )
        Text("Secure Documents", style = MaterialTheme.typography.headlineMedium)
    }
}

/**
 * takeSecrets turns the input into byte arrays or gives null, and on null the size-limit message
 * is reported instead of calling unlock.
 */
@Composable
private fun UnlockForm(enabled: Boolean, report: (String?) -> Unit, unlock: (ByteArray) -> Unit) {
    val password = rememberSecretInput()
    SecretField("Contraseña", password, enabled, CardDefaults.cardColors().containerColor)
    Button(
        {
            // Clears the previous error first so a stale message does not outlive a new attempt.
            report(null)
            // The first secret is handed over; report runs only when takeSecrets gives null,
            // because unlock returns Unit and so never triggers the elvis.
            takeSecrets(password)?.let { unlock(it[0]) } ?: report("Contraseña inválida o mayor a 1024 bytes UTF-8.")
        },
        Modifier.fillMaxWidth(),
        enabled && !password.empty,
        colors = primaryButtonColors(),
        contentPadding = ButtonDefaults.ButtonWithIconContentPadding,
    ) {
        Icon(SdocIcons.key, null, Modifier.size(ButtonDefaults.IconSize))
        Spacer(Modifier.width(ButtonDefaults.IconSpacing))
        Text("Desbloquear")
    }
}

/**
 * Strict loader: require throws IllegalArgumentException for files over MAX_CONFIG_BYTES, and read
 * or parse errors reach the caller. A non-null purpose overrides the file's, and replacesDeviceId
 * keeps predecessor only for "replace", so ("link", "abc") yields null. A null purpose leaves both
 * fields as the file had them.
 */
internal fun loadProfileConfig(path: String, purpose: String?, predecessor: String?): ProfileConfig {
    val source = Path.of(path); require(
        Files.size(
            source,
        ) <= MAX_CONFIG_BYTES,
    ); return ProfileJson.json.decodeFromString<ProfileConfig>(Files.readString(source)).let {
        if (purpose == null) it else it.copy(
            enrollmentPurpose = purpose,
            replacesDeviceId = if (purpose == "replace") predecessor else null,
        )
    }
}

/**
 * Lenient variant: an invalid or missing path, a directory, an oversized file or any parse or IO
 * exception all yield null. The early return exits configuredPurpose itself, which works because
 * runCatching is inline.
 */
fun configuredPurpose(path: String): Pair<String, String?>? = runCatching {
    val source = Path.of(path)
    if (!Files.isRegularFile(source) || Files.size(source) > MAX_CONFIG_BYTES) return null
    val loaded = ProfileJson.json.decodeFromString<ProfileConfig>(Files.readString(source))
    loaded.enrollmentPurpose to loaded.replacesDeviceId
}.getOrNull()

/**
 * All inputs are local state, and create is called only after newPassword accepts the two entries.
 */
@Composable
private fun CreateProfileForm(
    initialPath: String,
    enabled: Boolean,
    create: (String, ByteArray, String, String?) -> Unit,
) {
    var path by remember { mutableStateOf(initialPath) }; var passwordError by remember {
        mutableStateOf<String?>(
            null,
        )
    }
    val password = rememberSecretInput(); val confirmation = rememberSecretInput()
    var purpose by remember { mutableStateOf(DEFAULT_PURPOSE) }; var predecessor by remember { mutableStateOf("") }
    // Reruns whenever path changes, including on each keystroke. When the new path loads, the
    // file's purpose and predecessor overwrite the user's choices, with a null predecessor
    // becoming an empty string; a path that fails to load leaves the current values alone.
    LaunchedEffect(path) {
        configuredPurpose(path)?.let { (configuredPurpose, configuredPredecessor) ->
            purpose = configuredPurpose; predecessor = configuredPredecessor.orEmpty()
        }
    }
    val card = CardDefaults.cardColors().containerColor
    // A picked file replaces the typed path, which in turn restarts the effect above.
    OutlinedTextField(
        path,
        { path = it },
        Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text("Archivo de configuración") },
        singleLine = true,
        trailingIcon = {
            HintedIconButton(
                SdocIcons.FolderOpen,
                "Elegir archivo",
                { DesktopFiles.chooseInput("Configuración del despacho")?.let { path = it.toString() } },
                enabled = enabled,
            )
        },
    )
    // chunked(2) gives two rows of two, and weight(1f) splits each row into equal halves, so an
    // odd option count would leave one half-width cell.
    PURPOSE_OPTIONS.chunked(2).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            row.forEach { (value, label) ->
                Box(Modifier.weight(1f)) {
                    ChoiceRow(
                        purpose == value,
                        enabled,
                        label,
                        purposeIcon(value),
                    ) { purpose = value }
                }
            }
        }
    }
    // The predecessor field shows only for "replace"; its text is kept when switching purpose away
    // and back.
    if (purpose == "replace") RecoveryField(
        "Dispositivo anterior de esta clase", predecessor, enabled,
    ) { predecessor = it }
    SecretField("Contraseña (mín. 12)", password, enabled, card)
    SecretField("Repetir contraseña", confirmation, enabled, card)
    passwordError?.let { ErrorLine(it) }
    // newPassword's error replaces passwordError and clears it on success. With a value, create
    // gets the path, the password bytes, the purpose and the trimmed predecessor, or null when
    // blank, whatever purpose is selected.
    PrimaryAction(
        SdocIcons.shieldLock, enrollmentVerb(purpose),
        enabled && path.isNotBlank() && !password.empty && !confirmation.empty, Modifier.fillMaxWidth().height(48.dp),
    ) { newPassword(password, confirmation).let { passwordError = it.error; it.value?.let { value -> create(path, value, purpose, predecessor.trim().takeIf(String::isNotEmpty)) } } }
}
