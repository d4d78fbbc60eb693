/*
 * Forwards a discard of the pending device operation to the session controller, always passing
 * true.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.SessionController

suspend fun discardPendingDeviceOperation(controller: SessionController) = controller.discardPendingDeviceOperation(true)
