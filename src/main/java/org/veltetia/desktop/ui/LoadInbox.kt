/*
 * Lists access requests, then calls refreshAccess only when followsRequest is true.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.SessionController

internal suspend fun SessionController.loadInbox(followsRequest: Boolean) {
    listAccessRequests()
    if (followsRequest) refreshAccess()
}
