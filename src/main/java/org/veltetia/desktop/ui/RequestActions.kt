package org.veltetia.desktop.ui

/**
 * Which of the [contribute], [decline] and [reconstruct] actions are available for a request.
 */
data class RequestActions(val contribute: Boolean, val decline: Boolean, val reconstruct: Boolean)
