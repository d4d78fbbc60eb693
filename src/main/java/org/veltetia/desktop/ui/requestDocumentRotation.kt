/*
 * Requests a document's rotation from the controller, tied to the document's current version.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.DocumentItem
import org.veltetia.core.SessionController

internal suspend fun requestDocumentRotation(controller: SessionController, document: DocumentItem) {
    controller.requestRotation(document.id, document.currentVersion)
}
