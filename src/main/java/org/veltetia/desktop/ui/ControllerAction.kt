/*
 * Turns suspend controller operations into plain callbacks that UI event handlers can invoke.
 */
package org.veltetia.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import org.veltetia.core.SessionController

// Returns a callback that launches the given operation against the controller in the composition's scope.
@Composable
fun rememberControllerAction(controller: SessionController): (suspend SessionController.() -> Unit) -> Unit {
    val scope = rememberCoroutineScope()
    // Rebuilt only when the controller or scope changes; launched jobs are cancelled when the
    // composable leaves composition.
    return remember(controller, scope) {
        { operation -> scope.launch { operation(controller) } }
    }
}
