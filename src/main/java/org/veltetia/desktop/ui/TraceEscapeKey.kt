/*
 * Handles key events for the trace overlay. It calls close only when the on state reads true, the
 * overlay flag is set, and the key is Escape.
 */
package org.veltetia.desktop.ui

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class TraceEscapeKey(
    private val overlay: Boolean,
    private val close: () -> Unit,
    private val on: State<Boolean>,
) : (KeyEvent) -> Boolean {
    /** Closes the overlay on Escape; otherwise the event is left unconsumed. */
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down counts, so one Escape press closes once instead of firing again on key-up.
        val closes = on.value && overlay && event.type == KeyEventType.KeyDown && event.key == Key.Escape
        if (closes) close()
        // Returning true consumes the event, and false lets other handlers see it.
        return closes
    }
}
