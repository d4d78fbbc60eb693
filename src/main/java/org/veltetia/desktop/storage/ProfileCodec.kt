/*
 * Serializes a DesktopProfile to one byte array and back. The array holds a format header, the
 * config as length-prefixed UTF-8 JSON, fixed-size identity bytes, the wire bytes and the public
 * state as JSON, followed by a SHA3-256 digest of everything before it. decode checks the size and
 * digest before parsing. It then reads the fields in the order encode wrote them and refuses
 * leftover bytes.
 */
package org.veltetia.desktop.storage

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import kotlin.text.Charsets
import org.veltetia.core.ProfileConfig
import org.veltetia.core.ProfileJson
import org.veltetia.core.PublicClientState

object ProfileCodec {
    // "SDPF" followed by the format version.
    private val magic = byteArrayOf(0x53, 0x44, 0x50, 0x46, 0x01)
    /**
     * Upper bound that decode accepts for the whole encoded profile, digest included.
     */
    const val MAX_BYTES = 90_000

    fun encode(profile: DesktopProfile): ByteArray {
        val body = ByteArrayOutputStream()
        DataOutputStream(body).use { out ->
            out.write(magic)
            // These text limits must match those passed to readText in decode, or a written
            // profile may fail to load.
            out.writeText(ProfileJson.json.encodeToString(ProfileConfig.serializer(), profile.config), 16_384)
            out.write(profile.identity)
            out.write(profile.wire)
            out.writeText(ProfileJson.json.encodeToString(PublicClientState.serializer(), profile.state), 65_536)
        }
        val bytes = body.toByteArray()
        // The 32-byte digest is appended, so a 1000-byte result holds 968 bytes of body.
        return bytes + MessageDigest.getInstance("SHA3-256").digest(bytes)
    }

    fun decode(bytes: ByteArray): DesktopProfile {
        require(bytes.size in 450..MAX_BYTES) { "Tamaño de perfil inválido." }
        // The last 32 bytes are the stored digest; isEqual compares them without stopping at the
        // first differing byte.
        val body = bytes.copyOfRange(0, bytes.size - 32)
        val expected = MessageDigest.getInstance("SHA3-256").digest(body)
        require(MessageDigest.isEqual(expected, bytes.copyOfRange(bytes.size - 32, bytes.size))) {
            "El perfil está incompleto o alterado."
        }

        return DataInputStream(ByteArrayInputStream(body)).use { input ->
            val head = ByteArray(magic.size).also { input.readFully(it) }
            require(head.contentEquals(magic)) { "Formato de perfil no admitido." }
            val config = ProfileJson.json.decodeFromString(
                ProfileConfig.serializer(),
                input.readText(16_384),
            )
            // Fields without a length prefix are read at fixed sizes, so any change in the byte
            // counts the writer produces shifts every later field.
            val identity = ByteArray(112).also { input.readFully(it) }
            val vault = input.readVault()
            val state = ProfileJson.json.decodeFromString(
                PublicClientState.serializer(),
                input.readText(65_536),
            )
            // On a byte-array stream, available() equals the unread bytes, so any byte left after
            // the state rejects the profile.
            require(input.available() == 0) { "El perfil contiene datos adicionales." }
            DesktopProfile(config, vault, identity, state)
        }
    }

    // A value of 2 at byte 4 of the vault head marks the longer vault layout.
    private fun DataInputStream.readVault(): ByteArray {
        // The reader always takes 300 bytes; with the marker it reads 2,530 more, for 2,830 in
        // total.
        val head = ByteArray(DesktopProfile.VAULT_V1_BYTES)
        readFully(head)
        if (head[DesktopProfile.VAULT_VERSION_OFFSET] != 2.toByte()) return head
        val body = ByteArray(2_530)
        readFully(body)
        return head + body
    }

    private fun DataOutputStream.writeText(value: String, maximum: Int) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        require(bytes.size <= maximum) { "Metadatos públicos demasiado grandes." }
        writeBytesWithSize(bytes)
    }

    private fun DataOutputStream.writeBytesWithSize(value: ByteArray) {
        writeInt(value.size)
        write(value)
    }

    private fun DataInputStream.readBytesWithSize(maximum: Int): ByteArray {
        val size = readInt()
        // A negative or oversized length from readInt fails the range check before a buffer is
        // allocated. The available() comparison stops a length that runs past the body.
        require(size in 0..maximum && size <= available()) { "Longitud de campo inválida." }
        return ByteArray(size).also { readFully(it) }
    }

    /**
     * Malformed or unmappable UTF-8 raises a CharacterCodingException instead of being silently
     * replaced.
     */
    private fun DataInputStream.readText(maximum: Int): String {
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return decoder.decode(ByteBuffer.wrap(readBytesWithSize(maximum))).toString()
    }
}
