/*
 * Turns an index into a key by applying key to the item at that position.
 */
package org.veltetia.desktop.ui

private class TraceListItemKey(
    private val key: (TraceItem) -> Any,
    private val items: List<TraceItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
