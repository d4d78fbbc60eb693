/*
 * Presents the runtime's lock call as a suspend CoroutineScope block that finishes only once the
 * lock call returns.
 */
package org.veltetia.desktop.ui

import kotlinx.coroutines.CoroutineScope
import org.veltetia.desktop.DesktopRuntime

/** Locks the runtime using the default argument. */
private class TopBarLock(
    private val runtime: DesktopRuntime,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runtime.lock()
    }
}
