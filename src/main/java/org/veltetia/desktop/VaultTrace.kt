/*
 * Turns a serialized vault and its identity bytes into TraceField lists for display. created
 * combines the signing scheme, the private-key fields and the two identity hashes with the layout
 * and protection entries. opened shows the layout, the protection entries and a passing GCM tag
 * check. protection reads the Argon2id costs at fixed header offsets, and layout describes each
 * byte region; both rely on the private constants below.
 */
package org.veltetia.desktop

import org.veltetia.core.IdentityTrace
import org.veltetia.core.Segment
import org.veltetia.core.TraceField
import java.nio.ByteBuffer

// Builds display fields from bytes the core already produced; it never
// reconstructs keys.
internal object VaultTrace {
    const val PRIMITIVE = "Argon2id v1.3 · AES-256-GCM"

    const val STANDARD = "RFC 9106 §3.1 · NIST SP 800-38D"

    /**
     * identity must hold at least 112 bytes, with the signer hash at 48..79 and the receiver hash
     * at 80..111; shorter input makes copyOfRange throw.
     */
    fun created(profile: Int, wire: ByteArray, identity: ByteArray): List<TraceField> =
        listOf(TraceField.Text("Esquema de firma", IdentityTrace.scheme(profile))) +
            IdentityTrace.privateKeyFields(profile) +
            TraceField.Digest("Hash del SPKI de firma", "SHA3-256", identity.copyOfRange(SIGNER_ID_START, SIGNER_ID_START + ID_HASH_BYTES)) +
            TraceField.Digest("Hash del SPKI de recepción", "SHA3-256", identity.copyOfRange(RECEIVER_ID_START, RECEIVER_ID_START + ID_HASH_BYTES)) +
            layout(wire) + protection(wire)

    fun opened(wire: ByteArray): List<TraceField> = listOf(layout(wire)) + protection(wire) +
        TraceField.Check("Etiquetas GCM válidas", true, "envoltura y contenido")

    private fun protection(wire: ByteArray): List<TraceField> {
        // The wrapped buffer is big-endian, and absolute getInt calls leave its position
        // unchanged; toUInt shows costs above Int.MAX_VALUE as positive numbers.
        val header = ByteBuffer.wrap(wire)
        return listOf(
            TraceField.Text("Argon2id", "m = ${header.getInt(MEMORY_OFFSET).toUInt()} KiB · t = ${header.getInt(PASSES_OFFSET).toUInt()} · p = ${header.getInt(LANES_OFFSET).toUInt()} · sal 16 B"),
            TraceField.Hidden("K_desbloqueo", 32),
            TraceField.Hidden("K_almacen", 32),
            TraceField.Text("AES-256-GCM", "nonce 12 B · etiqueta ${TAG_BYTES} B · dos niveles"),
            TraceField.Text("Contraseña", "no se guarda ni se envía"),
        )
    }

    /**
     * The segments before the encrypted store key add up to 4+4+12+16*3+32*2+16+12+12 = 172, which
     * is HEADER_BYTES. The encrypted private part takes whatever is left, so a 300-byte wire
     * leaves 300-172-32-16-16 = 64 bytes.
     */
    private fun layout(wire: ByteArray): TraceField = TraceField.Layout(
        "SDVT v${wire[VERSION_OFFSET]}",
        listOf(
            Segment("SDVT", 4),
            Segment("Versión, KDF, AEAD, perfil", 4),
            Segment("Costes Argon2id", 12),
            Segment("Id del almacén", 16),
            Segment("Persona", 16),
            Segment("Dispositivo", 16),
            Segment("Hash del SPKI de firma", ID_HASH_BYTES),
            Segment("Hash del SPKI de recepción", ID_HASH_BYTES),
            Segment("Sal", 16),
            Segment("Nonce de envoltura", 12),
            Segment("Nonce del contenido", 12),
            Segment("K_almacen cifrada", 32, true),
            Segment("Etiqueta de envoltura", TAG_BYTES),
            Segment("Privadas cifradas", wire.size - HEADER_BYTES - 32 - TAG_BYTES - TAG_BYTES, true),
            Segment("Etiqueta del contenido", TAG_BYTES),
        ),
    )
}

/**
 * The version byte follows the 4-byte SDVT tag, and memory, passes and lanes are consecutive
 * 4-byte ints from offset 8, filling the 12-byte cost segment.
 */
private const val VERSION_OFFSET = 4

private const val MEMORY_OFFSET = 8

private const val PASSES_OFFSET = 12

private const val LANES_OFFSET = 16

// Bytes of the vault format before the encrypted store key.
private const val HEADER_BYTES = 172

/**
 * Used for both the wrapping tag and the content tag, so a change resizes both segments and the
 * private part.
 */
private const val TAG_BYTES = 16

private const val SIGNER_ID_START = 48

private const val RECEIVER_ID_START = 80

private const val ID_HASH_BYTES = 32
