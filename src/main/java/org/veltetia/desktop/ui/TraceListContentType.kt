/*
 * Turns an index into a content type by applying contentType to items at that position. The result
 * may be null.
 */
package org.veltetia.desktop.ui

private class TraceListContentType(
    private val contentType: (TraceItem) -> Any?,
    private val items: List<TraceItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
