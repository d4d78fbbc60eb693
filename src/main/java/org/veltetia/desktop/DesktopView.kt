/*
 * Immutable snapshot of desktop screen state: profile, lock, busy flag, message, session and
 * device label.
 */
package org.veltetia.desktop

import org.veltetia.core.ClientView

data class DesktopView(
    val hasProfile: Boolean,
    val unlocked: Boolean = false,
    val busy: Boolean = false,
    val message: String = "",
    val session: ClientView? = null,
    val deviceLabel: String = "",
)
