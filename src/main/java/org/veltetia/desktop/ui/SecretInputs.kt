/*
 * Holds every live SecretInput so clearAll can wipe them together, and compares members by
 * identity rather than by equals.
 */
package org.veltetia.desktop.ui

import java.util.Collections
import java.util.IdentityHashMap
import javax.swing.SwingUtilities

/** Registry of live password fields so they can all be wiped at once. */
object SecretInputs {
  private val inputs: MutableSet<SecretInput> =
    Collections.newSetFromMap(IdentityHashMap())

  @Synchronized
  internal fun register(input: SecretInput) {
    inputs.add(input)
  }

  @Synchronized
  internal fun remove(input: SecretInput) {
    inputs.remove(input)
  }

  /** Wipe every live field, on the EDT. */
  fun clearAll() {
    if (!SwingUtilities.isEventDispatchThread()) {
      // Off the event thread the call reposts itself and returns at once, so the wipe happens only
      // after clearAll has returned.
      SwingUtilities.invokeLater { clearAll() }
      return
    }
    // Clear under the registry lock so a field cannot be removed mid-wipe.
    synchronized(this) { inputs.forEach { it.clear() } }
  }
}
