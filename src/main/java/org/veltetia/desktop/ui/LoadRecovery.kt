/*
 * Loads a recovery by the id held in Compose state.
 */
package org.veltetia.desktop.ui

import androidx.compose.runtime.MutableState
import org.veltetia.core.SessionController

suspend fun loadRecovery(controller: SessionController, recoveryIdDelegate: MutableState<String>) {
    // Leading and trailing whitespace is trimmed so it never becomes part of the id.
    val recoveryId = recoveryIdDelegate.value.trim()
    controller.loadRecovery(recoveryId)
}
