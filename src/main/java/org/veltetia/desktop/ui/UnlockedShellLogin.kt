/*
 * Lets the unlocked shell start the runtime's login suspend call.
 */
package org.veltetia.desktop.ui

import org.veltetia.desktop.DesktopRuntime

/** Runs the runtime login from the unlocked shell. */
internal suspend fun DesktopRuntime.unlockedShellLogin() {
    login()
}
