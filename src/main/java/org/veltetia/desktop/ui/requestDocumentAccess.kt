/*
 * Requests access to a document from the controller, using its id and current version.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.DocumentItem
import org.veltetia.core.SessionController

internal suspend fun requestDocumentAccess(controller: SessionController, document: DocumentItem) {
    controller.requestAccess(document.id, document.currentVersion)
}
