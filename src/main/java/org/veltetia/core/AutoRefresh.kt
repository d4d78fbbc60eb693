/*
 * Runs a read every intervalMillis in the given scope while ready() holds, skipping the reads that
 * come while it does not. A failed read is recorded in state and the loop goes on; stop cancels
 * the loop.
 */
package org.veltetia.core

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Whether the loop runs, and the last read's failure (null once a read succeeds). */
data class RefreshState(val running: Boolean = false, val lastFailure: String? = null)

class AutoRefresh(
    private val scope: CoroutineScope,
    private val intervalMillis: Long,
    private val ready: () -> Boolean,
    private val read: suspend () -> Unit,
) {
    private val mutableState = MutableStateFlow(RefreshState())
    private var job: Job? = null
    val state: StateFlow<RefreshState> = mutableState

    @Synchronized
    fun start(immediate: Boolean) {
        job?.cancel()
        mutableState.value = mutableState.value.copy(running = true)
        job = scope.launch {
            if (!immediate) delay(intervalMillis)
            while (isActive) {
                if (ready()) {
                    try {
                        read()
                        mutableState.value = mutableState.value.copy(lastFailure = null)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (failure: Exception) {
                        mutableState.value = mutableState.value.copy(lastFailure = failure.message ?: failure.javaClass.simpleName)
                    }
                }
                delay(intervalMillis)
            }
        }
    }

    @Synchronized
    fun stop() {
        job?.cancel()
        job = null
        mutableState.value = mutableState.value.copy(running = false)
    }
}
