/*
 * The JNI face of the native crypto library sdoc_client_jni: SDVT vault creation, opening and
 * rewrapping, signing, X25519 agreement, SDBK receiving-key backups and encrypted export of the RSA
 * signing key. Opened keys stay native and are reached through opaque handles. No call zeroes or
 * keeps the arrays it is given, so callers still zero their passwords. A missing library surfaces
 * as UnsatisfiedLinkError on first use.
 */
package org.veltetia.core

import java.nio.file.Path

object NativeBridge {
    init {
        // A packaged app ships the library in its resources directory; development runs find it
        // through java.library.path.
        val resources = System.getProperty("compose.application.resources.dir")
        if (resources != null) {
            System.load(Path.of(resources).resolve(System.mapLibraryName("sdoc_client_jni")).toString())
        } else {
            System.loadLibrary("sdoc_client_jni")
        }
    }

    /**
     * Generates the keys of [signatureScheme] (1 Ed25519, 2 RSA-PSS 3072) plus X25519 and returns
     * the sealed SDVT vault, 300 or 2,830 bytes. Ids of other than 16 bytes, another scheme or a
     * password of fewer than 12 bytes throw IllegalArgumentException.
     */
    fun vaultCreate(personId: ByteArray, deviceId: ByteArray, password: ByteArray, signatureScheme: Int = 1): ByteArray =
        vaultCreateNative(personId, deviceId, password, signatureScheme)

    private external fun vaultCreateNative(personId: ByteArray, deviceId: ByteArray, password: ByteArray, signatureScheme: Int): ByteArray

    /** Bytes 20..132 of a well-formed vault; IllegalArgumentException when it is malformed. */
    external fun vaultIdentity(wire: ByteArray): ByteArray

    /**
     * Unlocks the vault and returns a handle to its keys. A vault that is malformed or not
     * [identity]'s throws IllegalArgumentException; a wrong password or keys that fail their checks
     * throw SecurityException.
     */
    external fun vaultOpen(wire: ByteArray, identity: ByteArray, password: ByteArray): Long

    /**
     * The same vault, with only its storage key rewrapped under [replacement]; a replacement of
     * fewer than 12 bytes throws IllegalArgumentException.
     */
    external fun vaultRewrap(wire: ByteArray, identity: ByteArray, current: ByteArray, replacement: ByteArray): ByteArray

    /**
     * [identity, signing SPKI DER, receiving X25519 SPKI DER]; the first two are empty for a handle
     * restored from a backup.
     */
    external fun identityPublic(handle: Long): Array<ByteArray>

    /** Frees the handle's keys; a closed or unknown handle is ignored. */
    external fun close(handle: Long)

    /** Ed25519 (64 bytes) or RSA-PSS SHA-256, MGF1-SHA-256, salt 32 (384 bytes). */
    external fun sign(handle: Long, message: ByteArray): ByteArray

    /** X25519 shared secret with a raw 32-byte peer key; all-zero results throw SecurityException. */
    external fun agree(handle: Long, peerPublic: ByteArray): ByteArray

    /** [SDBK backup of the receiving key, its random 32-byte secret]. */
    external fun backupCreate(handle: Long): Array<ByteArray>

    /** A receive-only handle from a backup; it can only agree, describe itself and close. */
    external fun backupOpen(backup: ByteArray, secret: ByteArray): Long

    /** [encrypted PKCS#8 private key PEM, SPKI public key PEM] of an RSA signing key. */
    external fun exportSigningPem(handle: Long, password: ByteArray): Array<ByteArray>
}
