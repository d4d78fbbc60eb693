/*
 * Wraps the runtime's login call as a suspending block with a CoroutineScope receiver, the shape a
 * launch call accepts.
 */
package org.veltetia.desktop.ui

import kotlinx.coroutines.CoroutineScope
import org.veltetia.desktop.DesktopRuntime

/** Logs in through the runtime. */
private class TopBarLogin(
    private val runtime: DesktopRuntime,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runtime.login()
    }
}
