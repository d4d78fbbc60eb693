/*
 * Converts a 32-byte secret to and from 64 lowercase hex digits followed by a newline. Decoding
 * also accepts uppercase digits and up to two trailing CR or LF bytes.
 */
package org.veltetia.desktop

object BackupSecret {
    fun encode(secret: ByteArray): ByteArray {
        require(secret.size == 32)
        val alphabet = "0123456789abcdef".toByteArray(Charsets.US_ASCII)
        // Even indexes take the high nibble of byte index / 2 and odd indexes take the low nibble,
        // so 0xA7 yields 'a' then '7'.
        return ByteArray(65) { index ->
            when (index) {
                64 -> '\n'.code.toByte()
                else -> {
                    val value = secret[index / 2].toInt() and 0xff
                    if (index % 2 == 0) {
                        alphabet[value ushr 4]
                    } else {
                        alphabet[value and 0x0f]
                    }
                }
            }
        }
    }

    fun decode(encoded: ByteArray): ByteArray {
        // Sizes 64 to 66 allow a bare digit string or one ending in LF, CR or CRLF.
        require(
            encoded.size in 64..66 &&
                encoded.drop(64).all { it == '\n'.code.toByte() || it == '\r'.code.toByte() },
        )
        require((0..<64).all { index -> digit(encoded[index]) >= 0 }) {
            "El secreto requiere 64 dígitos hexadecimales."
        }
        return ByteArray(32) { index ->
            val high = digit(encoded[index * 2])
            val low = digit(encoded[index * 2 + 1])
            (high * 16 + low).toByte()
        }
    }

    /**
     * Returns -1 for any non-hex byte, which the check before decoding rejects.
     */
    private fun digit(value: Byte): Int = when (val decoded = value.toInt()) {
        in '0'.code..'9'.code -> decoded - '0'.code
        in 'A'.code..'F'.code -> decoded - 'A'.code + 10
        in 'a'.code..'f'.code -> decoded - 'a'.code + 10
        else -> -1
    }
}
