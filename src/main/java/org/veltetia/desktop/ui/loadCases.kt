/*
 * Suspends while the session controller lists cases, leaving any returned value unused.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.SessionController

internal suspend fun loadCases(controller: SessionController) {
    controller.listCases()
}
