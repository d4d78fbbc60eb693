/*
 * Display names and wire names that the screens share: signature schemes, short signing-key
 * fingerprints, enrollment kinds, device classes and purposes, and endorsement roles.
 */
package org.veltetia.core

object SignatureProfiles {
    fun label(profile: Int): String = when (profile) {
        1 -> "Ed25519"
        2 -> "RSA-PSS 3072"
        else -> "Esquema $profile"
    }
}

object SigningFingerprint {
    /** The first 16 hex digits of a signing-key hash in groups of four, for reading aloud. */
    fun short(signingKeyHash: String): String =
        signingKeyHash.lowercase().take(16).chunked(4).joinToString(" ")
}

object EnrollmentLabels {
    fun kind(kind: String): String = when (kind) {
        "client" -> "Cliente"
        "lawyer" -> "Abogado"
        else -> kind
    }

    fun deviceClass(deviceClass: String): String = when (deviceClass) {
        "desktop" -> "Escritorio"
        "android" -> "Android"
        else -> deviceClass
    }

    fun purpose(purpose: String): String = when (purpose) {
        "initial" -> "Primer equipo"
        "link" -> "Equipo adicional"
        "replace" -> "Sustitución"
        "recover" -> "Recuperación"
        else -> purpose
    }
}

object EndorsementRoles {
    /** Wire name of role 1 (the client) and role 2 (the responsible lawyer). */
    fun name(role: Int): String = when (role) {
        1 -> "client"
        2 -> "responsible_lawyer"
        else -> "role_$role"
    }
}
