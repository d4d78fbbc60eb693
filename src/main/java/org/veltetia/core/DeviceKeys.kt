/*
 * The keys of this device as the controller uses them: the vault handle (private keys stay in the
 * native library), the public signing and receiving keys, and the hashes that name them. close
 * gives the handle back once; any later use fails as a locked vault.
 */
package org.veltetia.core

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong

internal class DeviceKeys(handle: Long, val scheme: Int) {
    private val open = AtomicLong(handle)
    val signingSpki: ByteArray
    val receivingSpki: ByteArray

    init {
        val parts = NativeBridge.identityPublic(handle)
        signingSpki = parts[1]
        receivingSpki = parts[2]
    }

    /** The raw 32-byte X25519 key at the end of its SPKI. */
    val receivingRaw: ByteArray get() = x25519Raw(receivingSpki)
    val signingKeyHash: String get() = Encoding.hex(sha3(signingSpki))

    fun sign(message: ByteArray): ByteArray = NativeBridge.sign(handle(), message)

    fun agree(peerPublic: ByteArray): ByteArray = NativeBridge.agree(handle(), peerPublic)

    fun handle(): Long = open.get().takeIf { it != 0L } ?: throw IllegalStateException("El almacén está bloqueado.")

    fun close() {
        val handle = open.getAndSet(0)
        if (handle != 0L) NativeBridge.close(handle)
    }
}

/** The raw 32-byte X25519 key at the end of its SubjectPublicKeyInfo. */
internal fun x25519Raw(spki: ByteArray): ByteArray = spki.copyOfRange(spki.size - 32, spki.size)

internal fun sha3(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA3-256").digest(bytes)

internal fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
