/*
 * Suspending SessionController extension that forwards a person id to dismissRegistration.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.SessionController

internal suspend fun SessionController.dismissRegistrationAction(personId: String) {
  dismissRegistration(personId)
}
