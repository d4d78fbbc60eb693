/*
 * The cryptography of a document version, on the JDK: the content (name, type and bytes) sealed
 * with AES-256-GCM under a fresh 32-byte key; that key, or a share of it, wrapped to one device's
 * certified X25519 receiving key (ephemeral X25519, HKDF-SHA256, AES-256-GCM); Shamir t-of-n
 * splitting over GF(256); and the commitments that let a device check a key or share it received
 * against the signed envelope. Unwrapping happens in the native library, which holds the
 * device's private key.
 */
package org.veltetia.core

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** A decrypted file. */
internal class PlainFile(val name: String, val mime: String, val bytes: ByteArray)

internal object DocumentCrypto {
    private val random = SecureRandom()
    private val X25519_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00)

    /** nonce ‖ AES-256-GCM(name, type and bytes, each length-prefixed). */
    fun seal(key: ByteArray, name: String, mime: String, bytes: ByteArray): ByteArray {
        val plain = ByteArrayOutputStream(bytes.size + 256)
        DataOutputStream(plain).use { out ->
            name.toByteArray().let { out.writeInt(it.size); out.write(it) }
            mime.toByteArray().let { out.writeInt(it.size); out.write(it) }
            out.write(bytes)
        }
        val nonce = Encoding.random(12)
        val buffer = plain.toByteArray()
        try {
            return nonce + gcm(Cipher.ENCRYPT_MODE, key, nonce, null).doFinal(buffer)
        } finally {
            buffer.fill(0)
        }
    }

    fun open(key: ByteArray, sealed: ByteArray): PlainFile {
        val plain = gcm(Cipher.DECRYPT_MODE, key, sealed.copyOfRange(0, 12), null).doFinal(sealed, 12, sealed.size - 12)
        try {
            DataInputStream(plain.inputStream()).use { input ->
                val name = ByteArray(input.readInt()).also(input::readFully).decodeToString()
                val mime = ByteArray(input.readInt()).also(input::readFully).decodeToString()
                return PlainFile(name, mime, input.readAllBytes())
            }
        } finally {
            plain.fill(0)
        }
    }

    /** Wraps [material] to the raw X25519 key [recipient]; [context] binds it to its place. */
    fun wrap(material: ByteArray, recipient: ByteArray, deviceId: String, context: String): WrappedKey {
        val generator = KeyPairGenerator.getInstance("X25519")
        val ephemeral = generator.generateKeyPair()
        val agreement = KeyAgreement.getInstance("X25519")
        agreement.init(ephemeral.private)
        agreement.doPhase(KeyFactory.getInstance("X25519").generatePublic(X509EncodedKeySpec(X25519_PREFIX + recipient)), true)
        val shared = agreement.generateSecret()
        val ephemeralRaw = ephemeral.public.encoded.let(::x25519Raw)
        val key = hkdf(shared, ephemeralRaw + recipient, context.toByteArray())
        val nonce = Encoding.random(12)
        try {
            val sealed = gcm(Cipher.ENCRYPT_MODE, key, nonce, context.toByteArray()).doFinal(material)
            return WrappedKey(deviceId, Encoding.base64(ephemeralRaw), Encoding.base64(nonce), Encoding.base64(sealed))
        } finally {
            shared.fill(0)
            key.fill(0)
        }
    }

    /** Opens a wrapped key with this device's receiving key, through the vault handle. */
    fun unwrap(keys: DeviceKeys, wrapped: WrappedKey, context: String): ByteArray {
        val ephemeral = Encoding.base64(wrapped.ephemeral)
        val shared = keys.agree(ephemeral)
        val key = hkdf(shared, ephemeral + keys.receivingRaw, context.toByteArray())
        try {
            return gcm(Cipher.DECRYPT_MODE, key, Encoding.base64(wrapped.nonce), context.toByteArray())
                .doFinal(Encoding.base64(wrapped.sealed))
        } finally {
            shared.fill(0)
            key.fill(0)
        }
    }

    /** The hash the envelope keeps of a wrapped key, so the office cannot swap it. */
    fun wrappedHash(wrapped: WrappedKey): String =
        Encoding.hex(sha3(Encoding.base64(wrapped.ephemeral) + Encoding.base64(wrapped.nonce) + Encoding.base64(wrapped.sealed)))

    /** A commitment to a key or share at its place in a version; any holder can check what it received. */
    fun commitment(documentId: String, version: Long, role: String, shareIndex: Int, material: ByteArray): String =
        Encoding.hex(sha3(OfficeProtocol.statement("share", documentId, version.toString(), role, shareIndex.toString(), Encoding.hex(material))))

    /** What a wrapped key is bound to: its version, its holder's role and index, and the device. */
    fun context(documentId: String, version: Long, role: String, shareIndex: Int, deviceId: String): String =
        "SDOC-WRAP/1|$documentId|$version|$role|$shareIndex|$deviceId"

    /** Shamir t-of-n over GF(256): share x (1..n) is the value at x of a random polynomial of degree t-1. */
    fun split(secret: ByteArray, threshold: Int, count: Int): List<ByteArray> {
        require(threshold in 1..count && count <= 255)
        val coefficients = Array(secret.size) { index -> ByteArray(threshold).also { random.nextBytes(it); it[0] = secret[index] } }
        return (1..count).map { x ->
            ByteArray(secret.size) { index ->
                coefficients[index].foldRight(0) { coefficient, value -> multiply(value, x) xor (coefficient.toInt() and 0xff) }.toByte()
            }
        }
    }

    /** Rebuilds the secret from shares keyed by their x (Lagrange at 0). */
    fun combine(shares: Map<Int, ByteArray>): ByteArray {
        val size = shares.values.first().size
        return ByteArray(size) { index ->
            shares.entries.fold(0) { total, (x, share) ->
                val basis = shares.keys.filter { it != x }.fold(1) { product, other -> multiply(product, divide(other, other xor x)) }
                total xor multiply(share[index].toInt() and 0xff, basis)
            }.toByte()
        }
    }

    fun xor(left: ByteArray, right: ByteArray): ByteArray = ByteArray(left.size) { (left[it].toInt() xor right[it].toInt()).toByte() }

    private val exp = IntArray(512)
    private val log = IntArray(256)

    init {
        var value = 1
        for (power in 0 until 255) {
            exp[power] = value
            log[value] = power
            value = value xor (value shl 1) xor (if (value and 0x80 != 0) 0x11b else 0)
            value = value and 0xff
        }
        for (power in 255 until 512) exp[power] = exp[power - 255]
    }

    private fun multiply(a: Int, b: Int): Int = if (a == 0 || b == 0) 0 else exp[log[a] + log[b]]

    private fun divide(a: Int, b: Int): Int = if (a == 0) 0 else exp[log[a] + 255 - log[b]]

    fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
        val extract = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(salt, "HmacSHA256")) }.doFinal(ikm)
        val expand = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(extract, "HmacSHA256")) }
        expand.update(info)
        expand.update(1)
        return expand.doFinal().also { extract.fill(0) }
    }

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray?): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            aad?.let(::updateAAD)
        }
}
