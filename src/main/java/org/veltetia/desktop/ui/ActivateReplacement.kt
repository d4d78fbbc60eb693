/*
 * Activates a replacement through the session controller, passing along whether losses are
 * accepted.
 */
package org.veltetia.desktop.ui

import androidx.compose.runtime.MutableState
import org.veltetia.core.SessionController

suspend fun activateReplacement(controller: SessionController, acceptLossesDelegate: MutableState<Boolean>) {
    // The flag is read once here, so later changes to the state do not affect this call.
    val acceptLosses = acceptLossesDelegate.value
    controller.activateReplacement(acceptLosses)
}
