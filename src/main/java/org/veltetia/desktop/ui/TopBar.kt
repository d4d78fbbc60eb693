/*
 * Renders the desktop app's top bar and several small Compose widgets it shares with other
 * screens. TopBar reads the session from DesktopView and the controller's cases and recovery
 * flows, and condenses them into a SessionHeader. It passes that header and coroutine-launching
 * runtime callbacks to TopBarContent, which only draws them. Hinted adds a hover tooltip to any
 * content and is the basis of HintedIconButton and HintedIcon. IconChip, InfoChip and
 * SessionEndingBanner stand on their own.
 */
package org.veltetia.desktop.ui

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.veltetia.core.CryptoTrace
import org.veltetia.core.SessionController
import org.veltetia.desktop.DesktopRuntime
import org.veltetia.desktop.DesktopView
import org.veltetia.desktop.PersonLabels
import org.veltetia.desktop.SessionCountdown

@Composable
fun TopBar(
    runtime: DesktopRuntime,
    view: DesktopView,
    controller: SessionController,
    nowSeconds: Long,
    expired: Boolean = false,
    loginInContent: Boolean = false,
) {
    // The login, logout and lock callbacks launch their runtime calls in this scope, so those
    // coroutines are tied to this composable's place in the composition.
    val scope = rememberCoroutineScope()
    // collectAsState recomposes the bar each time the cases or recovery flow emits.
    val cases by controller.cases.collectAsState()
    val recovery by controller.recovery.collectAsState()
    val session = view.session
    // The caller's expired flag overrides the session's own flag, so the bar drops to the
    // signed-out controls as soon as expiry is detected.
    val authenticated = session?.authenticated == true && !expired
    val me = cases.me
    val deviceId = session?.deviceId.orEmpty()
    // Null when this device is not in the recovery list, which leaves both deviceActive and
    // deviceState null.
    val listed = recovery.devices.firstOrNull { it.id == deviceId }
    val header =
        SessionHeader(
            person = me?.displayName ?: PersonLabels.shortId(session?.personId.orEmpty()),
            device =
                view.deviceLabel.ifBlank {
                    // Used only when the view's device label is blank, for example empty or
                    // whitespace.
                    PersonLabels.shortId(deviceId)
                },
            deviceActive = listed?.let { it.state == "active" },
            deviceState = listed?.state,
            secondsLeft =
                SessionCountdown.remaining(
                    authenticated,
                    session?.expiresAt,
                    nowSeconds,
                ),
            authenticated = authenticated,
        )
    // Remembering each lambda, keyed on scope and runtime, keeps the same callback instances
    // across recompositions.
    TopBarContent(
        header = header,
        busy = view.busy,
        login = remember(scope, runtime) { { scope.launch { runtime.login() } } },
        logout = remember(scope, runtime) { { scope.launch { runtime.logout() } } },
        lock =
            remember(scope, runtime) {
                {
                    // Runs synchronously before the lock coroutine is launched, so it does not
                    // wait on runtime.lock().
                    SecretInputs.clearAll()
                    scope.launch { runtime.lock() }
                }
            },
        showLogin = !loginInContent,
    )
}

// Uses the shared crypto trace for the trace toggle unless another one is given.
@Composable
fun TopBarContent(
    header: SessionHeader,
    busy: Boolean,
    login: () -> Unit,
    logout: () -> Unit,
    lock: () -> Unit,
    showLogin: Boolean = true,
    trace: CryptoTrace? = CryptoTrace.shared,
) {
    val palette = MaterialTheme.colorScheme
    Surface(color = palette.surfaceContainer) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(SdocIcons.ShieldLockFilled, "Secure Documents", tint = palette.primary)
            // weight(1f) gives the name all the leftover width, which pushes the chips and buttons
            // to the right edge.
            Text(
                header.person,
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            // An inactive device with label "a1b2" and state "revoked" shows "a1b2 · revoked".
            // Active or unlisted devices show only the label, because takeIf yields null and
            // listOfNotNull drops it.
            val deviceLabel =
                listOfNotNull(
                    header.device,
                    header.deviceState.takeIf { header.deviceActive == false },
                ).joinToString(" · ")
            // A null deviceActive, meaning the device is not listed, gets the neutral
            // onSurfaceVariant tint instead of a verified or alarm color.
            val deviceTint =
                when (header.deviceActive) {
                    true -> palette.verified
                    false -> palette.alarm
                    null -> palette.onSurfaceVariant
                }
            IconChip(SdocIcons.computer, "Este equipo", deviceLabel, deviceTint)
            // 125 seconds shows "02:05" in the verified tint, and at 60 or fewer the tint switches
            // to alarm. Minutes are not capped, so 3600 shows "60:00".
            header.secondsLeft?.let { seconds ->
                IconChip(
                    SdocIcons.schedule,
                    "Tiempo de sesión",
                    "%02d:%02d".format(seconds / 60, seconds % 60),
                    if (seconds <= SessionCountdown.WARNING_SECONDS) {
                        palette.alarm
                    } else {
                        palette.verified
                    },
                )
            }
            TraceToggle(trace ?: CryptoTrace.shared)
            // There is no else branch. When signed out and showLogin is false, no session button
            // is drawn. Both session buttons are disabled while busy.
            when {
                header.authenticated -> HintedIconButton(SdocIcons.Logout, "Cerrar sesión", logout, enabled = !busy)
                showLogin ->
                    Button(
                        onClick = login,
                        enabled = !busy,
                    ) {
                        Icon(SdocIcons.login, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Iniciar sesión")
                    }
            }
            // Lock is shown in every state and ignores busy, unlike login and logout.
            HintedIconButton(SdocIcons.lock, "Bloquear", lock)
        }
    }
}

/**
 * The description serves as the tooltip text and as the word on the button, since the icons are
 * plain placeholder shapes.
 */
@Composable
fun HintedIconButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    Hinted(description) {
        TextButton(onClick = onClick, enabled = enabled) {
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(description)
        }
    }
}

/**
 * The tooltip text doubles as the content description, and the default 18dp size matches the icons
 * inside IconChip.
 */
@Composable
fun HintedIcon(
    icon: ImageVector,
    description: String,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    modifier: Modifier = Modifier.size(18.dp),
) {
    Hinted(description) { Icon(icon, description, modifier = modifier, tint = tint) }
}

// Hover tooltip showing the given text over any content.
@Composable
fun Hinted(
    text: String,
    content: @Composable () -> Unit,
) {
    // TooltipArea is the Compose Desktop hover tooltip. The inverse surface colors make the popup
    // contrast with the bar beneath it.
    TooltipArea(
        tooltip = {
            Surface(
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.inverseSurface,
            ) {
                Text(
                    text,
                    Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.inverseOnSurface,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        },
    ) {
        content()
    }
}

/**
 * The description is read only as the icon's content description, and only the text is visible.
 * The tint applies to the icon and not to the text.
 */
@Composable
fun IconChip(
    icon: ImageVector,
    description: String,
    text: String,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    Surface(
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceContainerHighest,
    ) {
        Row(
            Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, description, Modifier.size(18.dp), tint = tint)
            Text(text, style = MaterialTheme.typography.labelLarge)
        }
    }
}

// Warning that the session ends in less than a minute.
@Composable
fun SessionEndingBanner() {
    val palette = MaterialTheme.colorScheme
    // Uses the alarm container pair so the banner matches the alarm tint the countdown chip gets
    // at 60 seconds or less.
    Surface(Modifier.fillMaxWidth(), color = palette.alarmContainer) {
        Row(
            Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(SdocIcons.schedule, null, tint = palette.onAlarmContainer)
            Text("La sesión vence en menos de un minuto.", color = palette.onAlarmContainer)
        }
    }
}

/**
 * Text-only chip with no icon or tooltip. The caller may replace the default secondaryContainer
 * background.
 */
@Composable
fun InfoChip(
    text: String,
    color: Color = MaterialTheme.colorScheme.secondaryContainer,
) {
    Surface(shape = MaterialTheme.shapes.small, color = color) {
        Text(
            text,
            Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
