/*
 * What the client and the office say to each other: the JSON form shared by both ends, the
 * statements a device signs (so a signature made for one purpose can never stand for another),
 * signature checks with the JDK, and the request and reply bodies of enrollment, sessions and
 * devices. The stand-in office reads the same classes, so both ends agree by construction.
 */
package org.veltetia.core

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.security.spec.X509EncodedKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object OfficeProtocol {
    val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

    /** The bytes a device signs: a purpose tag and its fields, one per line. */
    fun statement(purpose: String, vararg fields: String): ByteArray =
        (listOf("SDOC/1", purpose) + fields).joinToString("\n").toByteArray()

    /** Reads a signing key from its SPKI: Ed25519 or RSA. */
    fun signingKey(spki: ByteArray): PublicKey {
        val spec = X509EncodedKeySpec(spki)
        return runCatching { KeyFactory.getInstance("Ed25519").generatePublic(spec) }
            .getOrElse { KeyFactory.getInstance("RSA").generatePublic(spec) }
    }

    /** Ed25519, or RSA-PSS with SHA-256 and a 32-byte salt, as the vault signs. */
    fun verify(key: PublicKey, message: ByteArray, signature: ByteArray): Boolean = runCatching {
        val verifier = if (key.algorithm == "RSA") {
            Signature.getInstance("RSASSA-PSS").apply {
                setParameter(PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1))
            }
        } else {
            Signature.getInstance("Ed25519")
        }
        verifier.initVerify(key)
        verifier.update(message)
        verifier.verify(signature)
    }.getOrDefault(false)
}

@Serializable
data class ErrorReply(val error: String)

@Serializable
data class EnrollmentRequest(
    val personId: String,
    val deviceId: String,
    val deviceClass: String,
    val label: String,
    val purpose: String,
    val replacesDeviceId: String? = null,
    val signatureScheme: Int,
    val signingPublicKey: String,
    val receivingPublicKey: String,
    val proof: String,
)

@Serializable
data class EnrollmentReply(
    val id: String,
    val state: String,
    val expiresAt: Long,
    val challenge: String? = null,
)

@Serializable
data class ChallengeAnswer(val signature: String)

@Serializable
data class CertificatesReply(val signing: String, val receiving: String)

@Serializable
data class SessionChallengeRequest(val deviceId: String)

@Serializable
data class SessionChallenge(val id: String, val nonce: String, val expiresAt: Long)

@Serializable
data class SessionOpen(val challengeId: String, val deviceId: String, val signature: String)

@Serializable
data class SessionGrant(val token: String, val expiresAt: Long, val scope: String, val personId: String)

@Serializable
data class DeviceReply(
    val id: String,
    val personId: String,
    val label: String,
    val deviceClass: String,
    val state: String,
    val backupVerified: Boolean = false,
)

@Serializable
data class EnrollmentEntry(
    val id: String,
    val personId: String,
    val personName: String,
    val personKind: String,
    val label: String,
    val deviceClass: String,
    val purpose: String,
    val state: String,
    val signingKeyHash: String,
    val receivingPublicKey: String,
    val expiresAt: Long,
)

@Serializable
data class EnrollmentDecision(
    val approve: Boolean,
    val signingKeyHash: String,
    val receivingPublicKey: String,
    val signature: String,
)

@Serializable
data class RevokeRequest(val reason: String, val signature: String)
