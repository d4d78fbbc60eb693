/*
 * Renders StartScreen with no profile and a configuration file on disk whose enrollmentPurpose is
 * "link". It checks that the invitation entry is shown first and that switching to the manual form
 * shows the add-device action and a way back to the invitation. The manual flag lives in the
 * test's composition, so the screen only switches through its switchMode callback.
 */
package org.veltetia.desktop.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.nio.file.Files
import org.junit.Rule
import org.junit.Test
import org.veltetia.core.ProfileConfig
import org.veltetia.core.ProfileJson
import org.veltetia.desktop.DesktopView

class StartScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun invitationEntryFirstThenTheManualFormWithTheConfiguredPurpose() {
        val config = ProfileConfig(
            "http://127.0.0.1:1/api", "http://127.0.0.1:1/ca", "AQID", "a".repeat(64), "b".repeat(32), "c".repeat(32),
            "desktop", "Equipo", enrollmentPurpose = "link",
        )
        // Serializes config with ProfileJson into a temporary file whose path StartScreen
        // receives.
        val file = Files.createTempFile("office", ".json").also { Files.writeString(it, ProfileJson.json.encodeToString(ProfileConfig.serializer(), config)) }
        compose.setContent {
            // switchMode flips this state, so the click recomposes the screen into the manual
            // form.
            var manual by remember { mutableStateOf(false) }
            CompositionLocalProvider(LocalOffscreen provides true) {
                SdocTheme {
                    StartScreen(DesktopView(hasProfile = false), file.toString(), null, {}, { _, _, _, _ -> }, {}, manual = manual, switchMode = { manual = !manual })
                }
            }
        }
        compose.onNodeWithText("Pegar invitación").assertExists()
        compose.onNodeWithText("Configuración manual").performClick()
        // Waits for recomposition after the click before asserting the manual form.
        compose.waitForIdle()
        compose.onNodeWithText("Añadir equipo").assertExists()
        compose.onNodeWithText("Usar invitación").assertExists()
    }
}
