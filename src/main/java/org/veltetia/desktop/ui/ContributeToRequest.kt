/*
 * Forwards the request's requester device id and its id to contribute.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.AccessItem
import org.veltetia.core.SessionController

internal suspend fun SessionController.contributeToRequest(request: AccessItem) =
    contribute(request.requesterDeviceId, request.id)
