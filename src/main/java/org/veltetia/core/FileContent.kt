/*
 * Decides whether a chosen file may be published: its type is recognised from its content, never
 * from its name, among the formats the upload screen lists, and the whole sealed content (name,
 * type, bytes and the encryption overhead) must fit in 16 MiB.
 */
package org.veltetia.core

import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.zip.ZipInputStream

/** The name and the recognised MIME type of an accepted file. */
data class ValidatedFile(val name: String, val mime: String)

object FileContent {
    private const val MAX_SEALED_BYTES = 16 * 1024 * 1024

    /** Nonce, tag and the length fields around name and type in the sealed content. */
    private const val SEALED_OVERHEAD = 12 + 16 + 8

    fun validate(name: String, bytes: ByteArray): ValidatedFile {
        val clean = name.trim()
        if (clean.isEmpty() || clean.length > 255 || clean.any { it == '/' || it == '\\' || it.isISOControl() }) {
            throw ClientProblem("Nombre de archivo no admitido.")
        }
        val mime = recognise(bytes) ?: throw ClientProblem("Formato de archivo no admitido.")
        if (SEALED_OVERHEAD.toLong() + clean.toByteArray().size + mime.toByteArray().size + bytes.size > MAX_SEALED_BYTES) {
            throw ClientProblem("El archivo supera 16 MiB con metadatos y cifrado.")
        }
        return ValidatedFile(clean, mime)
    }

    private fun recognise(bytes: ByteArray): String? = when {
        starts(bytes, "%PDF-") -> "application/pdf"
        starts(bytes, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> "image/png"
        starts(bytes, 0xFF, 0xD8, 0xFF) -> "image/jpeg"
        starts(bytes, "GIF87a") || starts(bytes, "GIF89a") -> "image/gif"
        starts(bytes, "RIFF") && at(bytes, 8, "WEBP") -> "image/webp"
        starts(bytes, "RIFF") && at(bytes, 8, "WAVE") -> "audio/wav"
        starts(bytes, "fLaC") -> "audio/flac"
        starts(bytes, "OggS") -> "audio/ogg"
        starts(bytes, "ID3") || (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && (bytes[1].toInt() and 0xE0) == 0xE0) -> "audio/mpeg"
        at(bytes, 4, "ftyp") && (at(bytes, 8, "M4A ") || at(bytes, 8, "M4B ")) -> "audio/mp4"
        starts(bytes, 0x50, 0x4B, 0x03, 0x04) -> office(bytes)
        else -> text(bytes)
    }

    /** OOXML by its main part, OpenDocument by its leading mimetype entry. */
    private fun office(bytes: ByteArray): String? = runCatching {
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            var first = true
            var entries = 0
            while (entries++ < 10_000) {
                val entry = zip.nextEntry ?: break
                if (first && entry.name == "mimetype") {
                    val declared = zip.readNBytes(128).toString(Charsets.US_ASCII)
                    return declared.takeIf { it in OPEN_DOCUMENT }
                }
                first = false
                when (entry.name) {
                    "word/document.xml" -> return "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                    "xl/workbook.xml" -> return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                    "ppt/presentation.xml" -> return "application/vnd.openxmlformats-officedocument.presentationml.presentation"
                }
            }
            null
        }
    }.getOrNull()

    /** Strict UTF-8 without control characters other than tab, line breaks and form feed. */
    private fun text(bytes: ByteArray): String? {
        val decoded = runCatching {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        }.getOrNull() ?: return null
        return "text/plain; charset=utf-8".takeIf { decoded.none { it.isISOControl() && it !in "\t\n\r\u000c" } }
    }

    private fun starts(bytes: ByteArray, prefix: String) = at(bytes, 0, prefix)

    private fun at(bytes: ByteArray, offset: Int, text: String) =
        bytes.size >= offset + text.length && text.indices.all { bytes[offset + it] == text[it].code.toByte() }

    private fun starts(bytes: ByteArray, vararg prefix: Int) =
        bytes.size >= prefix.size && prefix.indices.all { bytes[it] == prefix[it].toByte() }

    private val OPEN_DOCUMENT = setOf(
        "application/vnd.oasis.opendocument.text",
        "application/vnd.oasis.opendocument.spreadsheet",
        "application/vnd.oasis.opendocument.presentation",
    )
}
