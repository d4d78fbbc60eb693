/*
 * Passes both global policy bounds to updateGlobalPolicy only when each is present.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.SessionController
import org.veltetia.core.updateGlobalPolicy

suspend fun updateGlobalPolicyAction(controller: SessionController, minValue: Int?, maxValue: Int?) {
    // A null bound throws IllegalStateException before updateGlobalPolicy runs.
    updateGlobalPolicy(controller, checkNotNull(minValue), checkNotNull(maxValue))
}
