/*
 * Internal suspend extension passing only the request's id to declineRequest.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.AccessItem
import org.veltetia.core.SessionController

internal suspend fun SessionController.declineAccessRequest(request: AccessItem) = declineRequest(request.id)
