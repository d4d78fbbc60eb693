/*
 * The app's Material theme and its status palette: green for verified, amber for pending and the
 * scheme's error reds for alarms, each as content, container and on-container colours chosen so
 * that text on the container stays readable. Tone picks one of them for a chip or notice.
 */
package org.veltetia.desktop.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

enum class Tone { VERIFIED, PENDING, ALARM, NEUTRAL }

private val scheme = lightColorScheme(
    primary = Color(0xFF1F4E79),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD3E4F5),
    onPrimaryContainer = Color(0xFF0B2239),
    inversePrimary = Color(0xFFA9C9EA),
    secondary = Color(0xFF52606D),
    error = Color(0xFFB3261E),
    errorContainer = Color(0xFFF9DEDC),
    onErrorContainer = Color(0xFF410E0B),
)

private val palette = StatusColors(
    verified = StatusTone(Color(0xFF1B6B3A), Color(0xFFD4EFDC), Color(0xFF07301A)),
    pending = StatusTone(Color(0xFF8A5A00), Color(0xFFFBE8C2), Color(0xFF3A2600)),
    alarm = StatusTone(scheme.error, scheme.errorContainer, scheme.onErrorContainer),
)

private val LocalStatusColors = staticCompositionLocalOf { palette }

/** The status palette of the surrounding theme. */
val statusColors: StatusColors
    @Composable @ReadOnlyComposable get() = LocalStatusColors.current

val ColorScheme.verified: Color get() = palette.verified.content
val ColorScheme.alarm: Color get() = error
val ColorScheme.alarmContainer: Color get() = errorContainer
val ColorScheme.onAlarmContainer: Color get() = onErrorContainer

@Composable
fun SdocTheme(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalStatusColors provides palette) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
