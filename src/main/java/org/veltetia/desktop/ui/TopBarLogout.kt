/*
 * Turns the runtime's logout into a suspend CoroutineScope block, so it can be passed straight to
 * a coroutine launch.
 */
package org.veltetia.desktop.ui

import kotlinx.coroutines.CoroutineScope
import org.veltetia.desktop.DesktopRuntime

/** Logs out through the runtime. */
private class TopBarLogout(
    private val runtime: DesktopRuntime,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runtime.logout()
    }
}
