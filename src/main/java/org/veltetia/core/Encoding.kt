/*
 * Byte helpers shared by the client: secure random bytes, lowercase hex and standard base64.
 */
package org.veltetia.core

import java.security.SecureRandom
import java.util.Base64

object Encoding {
    private val generator = SecureRandom()

    fun random(size: Int): ByteArray = ByteArray(size).also(generator::nextBytes)

    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** Decodes exactly [size] bytes from 2 × [size] hex digits, or throws. */
    fun hex(text: String, size: Int): ByteArray {
        require(text.length == size * 2 && text.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
            "Se esperaban $size bytes en hexadecimal."
        }
        return ByteArray(size) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    fun base64(text: String): ByteArray = Base64.getDecoder().decode(text)
}
