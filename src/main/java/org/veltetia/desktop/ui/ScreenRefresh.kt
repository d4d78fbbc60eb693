package org.veltetia.desktop.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.veltetia.core.AutoRefresh
import org.veltetia.core.RefreshState

/**
 * Runs a periodic refresh for a screen while [bind] is given an active condition. When a read
 * fails with an error that ends the session, [expired] is called before the error is rethrown.
 */
class ScreenRefresh(
    scope: CoroutineScope,
    intervalMillis: Long,
    ready: () -> Boolean,
    private val immediately: Boolean = false,
    private val expired: () -> Unit,
    read: suspend () -> Unit,
) {
    private val refresh =
        AutoRefresh(
            scope = scope,
            intervalMillis = intervalMillis,
            ready = ready,
            read = {
                try {
                    read()
                } catch (e: Exception) {
                    if (e.endsSession()) expired()
                    throw e
                }
            },
        )

    val state: StateFlow<RefreshState> = refresh.state

    fun bind(active: Boolean) {
        if (active) refresh.start(immediate = immediately) else refresh.stop()
    }

    fun stop() {
        refresh.stop()
    }
}
