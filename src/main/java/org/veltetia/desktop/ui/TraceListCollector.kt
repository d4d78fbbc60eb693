/*
 * Collects keys by overwriting the shared FollowKeys value, so only the latest emission is kept.
 */
package org.veltetia.desktop.ui

import kotlinx.coroutines.flow.FlowCollector

/** Stores each emitted key as [FollowKeys.lastVisible]. */
private class TraceListCollector(
    private val keys: FollowKeys,
) : FlowCollector<String> {
    override suspend fun emit(value: String) { keys.lastVisible = value }
}
