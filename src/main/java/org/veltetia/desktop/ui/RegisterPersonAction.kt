/*
 * Suspending SessionController extension that reads four Compose state holders and registers a
 * person from them.
 */
package org.veltetia.desktop.ui

import androidx.compose.runtime.MutableState
import org.veltetia.core.SessionController

internal suspend fun SessionController.registerPersonAction(
  nameDelegate: MutableState<String>,
  kindDelegate: MutableState<String>,
  verifiedDelegate: MutableState<Boolean>,
  schemeDelegate: MutableState<Int>,
) {
  // All four values are read before registerPerson suspends, so later edits to the state don't
  // change this call.
  val name: String = nameDelegate.value
  val kind: String = kindDelegate.value
  val verified: Boolean = verifiedDelegate.value
  val scheme: Int = schemeDelegate.value
  registerPerson(name, kind, verified, scheme)
}
