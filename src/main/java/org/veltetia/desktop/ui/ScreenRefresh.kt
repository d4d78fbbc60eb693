/*
 * Ties periodic data reloads to the Compose lifecycle. AutoRefreshEffect takes its active flag and
 * expiry callback from LocalRefreshSession unless they are passed in. endsSession sorts out
 * failures that end the session, and signaturesInterval picks the polling period.
 */
package org.veltetia.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.veltetia.core.AutoRefresh
import org.veltetia.core.DocumentView
import org.veltetia.core.HttpFailure
import org.veltetia.core.RefreshState
import org.veltetia.core.SessionController
import org.veltetia.core.SessionExpiredException
import org.veltetia.core.allowsAutoRefresh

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
                    if (endsSession(e)) expired()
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

/**
 * When no provider is present, screens get a RefreshSession built with false and a callback that
 * does nothing.
 */
val LocalRefreshSession =
    staticCompositionLocalOf<RefreshSession> { RefreshSession(false) { } }

/**
 * Only a SessionExpiredException or an HttpFailure with status 401 counts; other statuses give
 * false.
 */
fun endsSession(failure: Throwable): Boolean =
    failure is SessionExpiredException || (failure is HttpFailure && failure.status == 401)

@Composable
fun AutoRefreshEffect(
    controller: SessionController,
    intervalMillis: Long,
    key: Any? = null,
    immediately: Boolean = false,
    active: Boolean = LocalRefreshSession.current.active,
    expired: () -> Unit = LocalRefreshSession.current.expired,
    read: suspend SessionController.() -> Unit
) {
    val scope = rememberCoroutineScope()
    // The latest read and expired lambdas are reached through state, so recomposition updates them
    // without rebuilding the ScreenRefresh.
    val currentRead by rememberUpdatedState(read)
    val currentExpired by rememberUpdatedState(expired)
    // A ScreenRefresh is rebuilt only when controller, interval or key changes; a changed
    // immediately alone is ignored.
    val refresh = remember(controller, intervalMillis, key) {
        ScreenRefresh(
            scope = scope,
            intervalMillis = intervalMillis,
            ready = { controller.state.value.allowsAutoRefresh },
            immediately = immediately,
            expired = { currentExpired() },
            read = { currentRead(controller) }
        )
    }
    DisposableEffect(refresh) {
        // Stops the replaced instance when the keys change, or the current one when the composable
        // leaves.
        onDispose { refresh.stop() }
    }
    LaunchedEffect(refresh, active) {
        refresh.bind(active)
    }
}

/**
 * Polls faster while the endorsement of the target version is not completely
 * verified and some other signer has not signed yet; otherwise uses the
 * slower interval.
 */
fun signaturesInterval(
    view: DocumentView,
    target: VersionRef,
    me: String?
): Long {
    val endorsement = view.endorsement?.takeIf {
        it.documentId == target.documentId && it.version == target.version
    }
    // With me null every unsigned signer counts; an endorsement for another version becomes null
    // here and yields 20_000.
    val otherMissing = endorsement != null && !endorsement.completeVerified &&
        endorsement.signers.any {
            !it.signed && it.personId != me
        }
    return if (otherMissing) 5_000L else 20_000L
}
