/*
 * Text forms of trace values: byte sizes, durations, grouped and plain hex, one-line field
 * summaries, and the pixel widths of a layout strip's cells.
 */
package org.veltetia.core

import java.util.Locale

object TraceFormat {
    /** Longest byte run a summary spells out before it is cut. */
    private const val SUMMARY_BYTES = 8

    fun size(bytes: Int): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> String.format(Locale.ROOT, "%.1f KiB", bytes / 1024.0)
        else -> String.format(Locale.ROOT, "%.1f MiB", bytes / (1024.0 * 1024.0))
    }

    fun duration(micros: Long): String = when {
        micros < 1_000 -> "$micros µs"
        micros < 1_000_000 -> String.format(Locale.ROOT, "%.1f ms", micros / 1_000.0)
        else -> String.format(Locale.ROOT, "%.2f s", micros / 1_000_000.0)
    }

    /** Hex in groups of four bytes, for reading. */
    fun hex(bytes: ByteArray): String = bytes.toList().chunked(4).joinToString(" ") { group ->
        group.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /** Hex without separators, for copying. */
    fun plainHex(bytes: ByteArray): String = Encoding.hex(bytes)

    fun summary(field: TraceField): String = when (field) {
        is TraceField.Bytes -> "${size(field.size)} · ${short(field.value)}"
        is TraceField.Digest -> "${field.algorithm} · ${short(field.value)}"
        is TraceField.Hidden -> "oculto · ${size(field.size)}"
        is TraceField.Text -> field.value
        is TraceField.Check -> if (field.ok) "correcto" else "falla"
        is TraceField.Layout -> "${field.segments.size} tramos · ${size(field.size)}"
    }

    /**
     * Shares [available] pixels among the segments in proportion to their sizes, none narrower than
     * [minimum]; the widths the minimum does not take are shared among the larger segments.
     */
    fun stripWidths(field: TraceField.Layout, available: Int, minimum: Int): List<Int> {
        val sizes = field.segments.map { it.size.coerceAtLeast(0) }
        if (sizes.isEmpty()) return emptyList()
        val floor = minimum.coerceAtLeast(0)
        val spare = (available - floor * sizes.size).coerceAtLeast(0)
        val total = sizes.sum().coerceAtLeast(1)
        return sizes.map { floor + (spare.toLong() * it / total).toInt() }
    }

    private fun short(bytes: ByteArray): String =
        plainHex(bytes.copyOf(minOf(bytes.size, SUMMARY_BYTES))) + if (bytes.size > SUMMARY_BYTES) "…" else ""
}
