/*
 * Has the controller inspect a document's signature at its current version, identified by id.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.DocumentItem
import org.veltetia.core.SessionController

internal suspend fun inspectDocumentSignature(
    controller: SessionController,
    document: DocumentItem,
) {
    controller.inspectSignature(document.id, document.currentVersion)
}
