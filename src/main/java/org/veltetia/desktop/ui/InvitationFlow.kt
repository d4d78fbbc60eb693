/*
 * Holds the invitation dialog's observable Compose state and moves it through InvitationStage as
 * text arrives. Text passed to receive is bounded, classified and published. A Checking result
 * launches the injected check, which at most one Job tracks. Newer input, cancel or leaving
 * automatic mode aborts the earlier check.
 */
package org.veltetia.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.veltetia.desktop.InvitationIntake
import org.veltetia.desktop.InvitationStage

/** Incoming text is cut to this many characters before it is classified. */
private const val MAX_PASTED_CHARS = 4096

/**
 * Coroutine-driven holder for the invitation dialog's state. The [InvitationStage] machine is
 * driven by incoming text, and the check of a link is injected as [check].
 */
class InvitationFlow(
    private val scope: CoroutineScope,
    private val check: suspend (InvitationStage.Checking) -> InvitationStage,
) {
    var stage: InvitationStage by mutableStateOf(InvitationStage.Entry())
        private set

    /** Whether manual entry is active. */
    var manual: Boolean by mutableStateOf(false)
        private set

    private var job: Job? = null

    /** Classify one incoming line and, for a link that must be redeemed, start the check. */
    fun receive(text: String) {
        job?.cancel()
        // Truncation comes before the blank test, so for 5000 characters whose first 4096 are
        // spaces the entry resets.
        val bounded = text.take(MAX_PASTED_CHARS)
        if (bounded.isBlank()) {
            // A blank entry resets to an empty entry.
            stage = InvitationStage.Entry()
            return
        }
        val next = InvitationIntake.read(bounded)
        stage = next
        if (next is InvitationStage.Checking) {
            job = scope.launch {
                // The identity test below drops a late result once newer input or cancel has
                // replaced stage.
                val checked = check(next)
                // Apply only if the user has not cancelled/replaced it meanwhile.
                if (stage === next) stage = checked
            }
        }
    }

    /** Drops any in-flight check and resets to an empty entry. */
    fun cancel() {
        job?.cancel()
        job = null
        stage = InvitationStage.Entry()
    }

    /** Toggle between Automatic and Manual entry (leaving automatic drops any in-flight check). */
    fun switchMode() {
        // Only leaving automatic mode cancels; returning from manual keeps the current stage.
        if (!manual) cancel()
        manual = !manual
    }
}
