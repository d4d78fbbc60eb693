/*
 * Which delivery items may be declared lost when an inventory closes: only those not yet accepted
 * or already settled.
 */
package org.veltetia.core

object DeliveryLossSelection {
    private val DECLARABLE = setOf("pending", "delivered")

    fun canDeclare(item: DeliveryItemInfo): Boolean = item.state in DECLARABLE

    /** Keeps only the selected ids that still name a declarable item. */
    fun reconcile(selected: Set<String>, items: List<DeliveryItemInfo>): Set<String> =
        items.filter { it.id in selected && canDeclare(it) }.map { it.id }.toSet()
}
