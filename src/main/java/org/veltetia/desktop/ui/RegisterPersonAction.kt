/*
 * Suspending SessionController extension that reads four Compose state holders and registers a
 * person from them.
 */
package org.veltetia.desktop.ui

import androidx.compose.runtime.MutableState
import org.veltetia.core.SessionController

internal suspend fun SessionController.registerPersonAction(
  name: MutableState<String>,
  kind: MutableState<String>,
  verified: MutableState<Boolean>,
  scheme: MutableState<Int>,
) {
  // All four values are read before registerPerson suspends, so later edits to the state don't
  // change this call.
  registerPerson(name.value, kind.value, verified.value, scheme.value)
}
