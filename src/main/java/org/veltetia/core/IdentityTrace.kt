/*
 * Names a signature scheme and describes its private keys for the trace, by size only.
 */
package org.veltetia.core

object IdentityTrace {
    fun scheme(profile: Int): String = when (profile) {
        2 -> "RSA-PSS 3072 (SHA-256)"
        else -> "Ed25519"
    }

    fun privateKeyFields(profile: Int): List<TraceField> = listOf(
        if (profile == 2) TraceField.Hidden("Clave privada RSA-PSS 3072 (PKCS#8)", 2_562)
        else TraceField.Hidden("Semilla Ed25519", 32),
        TraceField.Hidden("Clave privada X25519", 32),
    )
}
