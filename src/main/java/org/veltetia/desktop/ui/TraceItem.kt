/*
 * A closed set of row types keeps every when over trace rows exhaustive without an else branch.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.TraceFlow
import org.veltetia.core.TraceStep

/** One row in the trace list: a step, or a heading over a flow's steps. */
sealed interface TraceItem {
    data class Heading(val flow: TraceFlow, val firstStepId: Long) : TraceItem
    data class Step(val step: TraceStep) : TraceItem
    /**
     * Prefixes keep keys distinct, so a heading whose first step is 7 keys as flow-7 and that step
     * as step-7.
     */
    val key: String get() = when (this) {
        is Heading -> "flow-$firstStepId"
        is Step -> "step-${step.id}"
    }
}
