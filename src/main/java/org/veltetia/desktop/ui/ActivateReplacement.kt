/*
 * Activates a replacement through the session controller, passing along whether losses are
 * accepted.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.SessionController

suspend fun activateReplacement(controller: SessionController, acceptLosses: Boolean) {
    // The flag is the value the confirmation captured, so later changes to the checkbox do not affect this call.
    controller.activateReplacement(acceptLosses)
}
