/*
 * Asks the session controller to inspect the enrollment whose id is held in a mutable state.
 */
package org.veltetia.desktop.ui

import androidx.compose.runtime.MutableState
import org.veltetia.core.SessionController

internal suspend fun inspectEnrollmentId(controller: SessionController, enrollmentId: MutableState<String>) {
    // Leading and trailing whitespace is dropped from the id before it is passed on.
    controller.inspectEnrollment(enrollmentId.value.trim())
}
