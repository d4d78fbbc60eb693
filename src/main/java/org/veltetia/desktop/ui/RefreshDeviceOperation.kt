/*
 * Refreshes the device operation on the session controller and returns that call's result.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.SessionController

suspend fun refreshDeviceOperation(controller: SessionController) = controller.refreshDeviceOperation()
