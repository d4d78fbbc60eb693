/*
 * For both vault schemes, creates a vault with NativeBridge and checks its size and version byte
 * against DesktopProfile's constants and fixed header integers. It then checks that the identity
 * record holds the person and device ids at bytes 16 to 48 and SHA3-256 hashes of the public
 * signing and receiving keys at bytes 48 to 112, that VaultTrace reports the same size, and that
 * the vault opens with its password.
 */
package org.veltetia.desktop

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.veltetia.core.Encoding
import org.veltetia.core.NativeBridge
import org.veltetia.core.TraceField
import org.veltetia.desktop.storage.DesktopProfile

class VaultLayoutTest {
    @Test
    fun bothSchemesWriteTheBytesTheTraceAndTheProfileRead() {
        val person = Encoding.random(16)
        val device = Encoding.random(16)
        for ((scheme, size) in listOf(1 to DesktopProfile.VAULT_V1_BYTES, 2 to DesktopProfile.VAULT_V2_BYTES)) {
            val wire = NativeBridge.vaultCreate(person, device, "una contraseña".toByteArray(), scheme)
            assertEquals(size, wire.size)
            assertEquals(scheme.toByte(), wire[DesktopProfile.VAULT_VERSION_OFFSET])
            val identity = NativeBridge.vaultIdentity(wire)
            assertArrayEquals(person, identity.copyOfRange(16, 32))
            assertArrayEquals(device, identity.copyOfRange(32, 48))
            // ByteBuffer reads big-endian by default, so the integers at offsets 8, 12 and 16 are
            // checked in that order.
            val header = ByteBuffer.wrap(wire)
            assertEquals(listOf(65536, 3, 4), listOf(header.getInt(8), header.getInt(12), header.getInt(16)))
            val fields = VaultTrace.created(scheme, wire, identity)
            assertEquals(size, fields.filterIsInstance<TraceField.Layout>().single().size)
            val handle = NativeBridge.vaultOpen(wire, identity, "una contraseña".toByteArray())
            val (stored, signing, receiving) = NativeBridge.identityPublic(handle)
            // The native handle is closed as soon as the public keys are read.
            NativeBridge.close(handle)
            assertArrayEquals(identity, stored)
            val sha3 = java.security.MessageDigest.getInstance("SHA3-256")
            assertArrayEquals(sha3.digest(signing), identity.copyOfRange(48, 80))
            assertArrayEquals(sha3.digest(receiving), identity.copyOfRange(80, 112))
        }
    }
}
