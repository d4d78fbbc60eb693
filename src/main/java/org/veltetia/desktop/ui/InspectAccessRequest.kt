/*
 * Internal suspend extension passing only the request's id to inspectRequest.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.AccessItem
import org.veltetia.core.SessionController

internal suspend fun SessionController.inspectAccessRequest(request: AccessItem) = inspectRequest(request.id)
