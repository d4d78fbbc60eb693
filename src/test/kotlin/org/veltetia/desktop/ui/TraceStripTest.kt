/*
 * Checks that the vault layout's strip widths keep each segment at least 24 wide, stay within 300,
 * and give the 64-long encrypted segment more room than the 16-long Sal segment, and that packing
 * keeps segment order.
 */
package org.veltetia.desktop.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.veltetia.core.Segment
import org.veltetia.core.TraceField
import org.veltetia.core.TraceFormat

class TraceStripTest {
    @Test
    fun everyLineOfTheVaultStripFillsTheWidthAndKeepsTheMinimum() {
        val layout = TraceField.Layout("SDVT v1", listOf(Segment("SDVT", 4), Segment("Sal", 16), Segment("Privadas cifradas", 64, true), Segment("Etiqueta", 16)))
        val widths = TraceFormat.stripWidths(layout, 300, 24)
        assertTrue(widths.all { it >= 24 })
        assertTrue(widths.sum() <= 300)
        assertTrue(widths[2] > widths[1])
        val lines = packStrip(listOf(40, 40, 200, 40), widths, 300, 2)
        // Each line's widths plus a gap of 2 between neighbours must total exactly 300, so a
        // two-item line's widths sum to 298.
        lines.forEach { line -> assertEquals(300, line.sumOf { it.width } + 2 * (line.size - 1)) }
        assertEquals(listOf(0, 1, 2, 3), lines.flatten().map { it.index })
    }
}
