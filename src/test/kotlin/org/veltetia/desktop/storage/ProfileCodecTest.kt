/*
 * Round-trips a DesktopProfile through ProfileCodec and checks that config, state, vault bytes and
 * identity survive, that a change to one byte of the encoding makes decode throw
 * IllegalArgumentException, and that a scheme-2 vault is read at its full, longer size.
 */
package org.veltetia.desktop.storage

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.veltetia.core.ProfileConfig
import org.veltetia.core.PublicClientState
import org.veltetia.core.TrustFloor

class ProfileCodecTest {
    private val config = ProfileConfig(
        "http://127.0.0.1:8080", "http://127.0.0.1:8080/ca", "AQID", "a".repeat(64),
        "b".repeat(32), "c".repeat(32), "desktop", "Equipo",
    )

    @Test
    fun roundTripKeepsEveryFieldAndTamperingIsRefused() {
        val profile = DesktopProfile(config, ByteArray(DesktopProfile.VAULT_V1_BYTES) { it.toByte() }, ByteArray(112) { 7 }, PublicClientState(TrustFloor("d".repeat(64), "5", 9)))
        val encoded = ProfileCodec.encode(profile)
        val decoded = ProfileCodec.decode(encoded)
        assertEquals(profile.config, decoded.config)
        assertEquals(profile.state, decoded.state)
        assertArrayEquals(profile.wire, decoded.wire)
        assertArrayEquals(profile.identity, decoded.identity)
        // Adds one to the middle byte, wrapping as a byte; decode must refuse the altered
        // encoding.
        encoded[encoded.size / 2] = (encoded[encoded.size / 2] + 1).toByte()
        assertThrows(IllegalArgumentException::class.java) { ProfileCodec.decode(encoded) }
    }

    @Test
    fun theLongVaultIsReadWhole() {
        // The version byte is set to 2 to match signatureScheme 2 in the config.
        val wire = ByteArray(DesktopProfile.VAULT_V2_BYTES).also { it[DesktopProfile.VAULT_VERSION_OFFSET] = 2 }
        val decoded = ProfileCodec.decode(ProfileCodec.encode(DesktopProfile(config.copy(signatureScheme = 2), wire, ByteArray(112))))
        assertEquals(DesktopProfile.VAULT_V2_BYTES, decoded.wire.size)
    }
}
