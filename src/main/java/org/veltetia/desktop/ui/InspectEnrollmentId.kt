/*
 * Asks the session controller to inspect the enrollment whose id was typed in its field.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.SessionController

internal suspend fun inspectEnrollmentId(controller: SessionController, enrollmentId: String) {
    // Leading and trailing whitespace is dropped from the id before it is passed on.
    controller.inspectEnrollment(enrollmentId.trim())
}
