/*
 * Returns null for any input, including null.
 */
package org.veltetia.desktop.ui

private object TraceListKeyNone : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
