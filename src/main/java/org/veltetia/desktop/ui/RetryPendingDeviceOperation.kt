/*
 * Retries the pending device operation on the session controller and returns that call's result.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.SessionController

suspend fun retryPendingDeviceOperation(controller: SessionController) = controller.retryPendingDeviceOperation()
