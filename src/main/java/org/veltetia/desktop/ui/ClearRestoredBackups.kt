/*
 * Clears restored backups on the session controller and returns whatever that call returns.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.SessionController

suspend fun clearRestoredBackups(controller: SessionController) = controller.clearRestoredBackups()
