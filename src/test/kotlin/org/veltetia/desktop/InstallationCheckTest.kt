/*
 * Runs InstallationCheck.checkProfile in create then verify mode on a fresh temporary path,
 * expects verify to pass and report the same vault hash that create did, and expects a second
 * create on that path to throw IllegalStateException.
 */
package org.veltetia.desktop

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class InstallationCheckTest {
    @Test
    fun createThenVerifyPassesAndASecondCreateIsRefused() {
        val profile = Files.createTempDirectory("sdoc-installation-check-").resolve("synthetic-profile")
        val created = InstallationCheck.checkProfile("create", profile)
        val verified = InstallationCheck.checkProfile("verify", profile)
        assertEquals("passed", verified["status"])
        assertEquals(created["vault_sha256"], verified["vault_sha256"])
        assertThrows(IllegalStateException::class.java) { InstallationCheck.checkProfile("create", profile) }
    }
}
