/*
 * Returns null, typed as Java's Void?, for any input, including null.
 */
package org.veltetia.desktop.ui

private object TraceListKeyNone : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
