/*
 * Loads a recovery by the id typed in its field.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.SessionController

suspend fun loadRecovery(controller: SessionController, recoveryId: String) {
    // Leading and trailing whitespace is trimmed so it never becomes part of the id.
    controller.loadRecovery(recoveryId.trim())
}
