/*
 * Exposes trace.clear() as a no-argument action callback.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.CryptoTrace

private class TracePanelClear(
    private val trace: CryptoTrace,
) : () -> Unit {
    override fun invoke() = trace.clear()
}
