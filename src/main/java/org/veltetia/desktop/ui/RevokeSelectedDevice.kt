/*
 * Asks the session controller to revoke a device by id, giving the chosen reason.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.SessionController

internal suspend fun revokeSelectedDevice(controller: SessionController, id: String, selectedReason: String) {
    controller.revokeDevice(id, selectedReason)
}
