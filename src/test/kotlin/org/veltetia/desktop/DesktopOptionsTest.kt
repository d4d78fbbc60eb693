/*
 * Checks that DesktopOptions.parse reads --profile and --config as flag-value pairs, normalizes
 * the profile path, leaves configuration null when absent, and fails on a flag missing its value
 * or an unknown flag.
 */
package org.veltetia.desktop

import java.nio.file.Path
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DesktopOptionsTest {
    @Test
    fun readsFlagPairsAndRefusesAFlagWithoutValue() {
        val options = DesktopOptions.parse(arrayOf("--profile", "/tmp/a/../b", "--config", "office.json"))
        assertEquals(Path.of("/tmp/b"), options.profile)
        assertEquals("office.json", options.configuration)
        assertNull(DesktopOptions.parse(emptyArray()).configuration)
        for (bad in listOf(arrayOf("--profile"), arrayOf("--other", "x"))) {
            assertEquals(true, runCatching { DesktopOptions.parse(bad) }.isFailure)
        }
    }
}
