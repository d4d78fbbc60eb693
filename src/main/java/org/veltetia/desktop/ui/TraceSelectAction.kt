/*
 * A click callback that reports a step row's id to select.
 */
package org.veltetia.desktop.ui

internal class TraceSelectAction(
    private val select: (Long) -> Unit,
    private val item: TraceItem,
) : () -> Unit {
    /**
     * A Heading item fails this cast with ClassCastException.
     */
    override fun invoke() = select((item as TraceItem.Step).step.id)
}
