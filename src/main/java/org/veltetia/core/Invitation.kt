/*
 * Invitations: what the administrator's device hands a newly registered person (as text and QR),
 * and how the invited desktop checks it against the office before it trusts the office's root.
 * The text is a tagged base64url of the invitation's JSON followed by 8 bytes of its SHA-256, so a
 * damaged or cut copy is refused before anything is fetched. The root fetched from the office is
 * kept only when its SHA-256 equals the fingerprint the administrator's device put in the text.
 */
package org.veltetia.core

import java.net.URI
import java.util.Base64
import kotlinx.serialization.Serializable

@Serializable
data class Invitation(
    val api: String,
    val ca: String,
    val personId: String,
    val name: String?,
    val kind: String,
    val signatureScheme: Int,
    val rootSha256: String,
) {
    /** The office root's SHA-256 in groups of four hex digits, for comparing by eye. */
    fun fingerprint(): String = rootSha256.chunked(4).joinToString(" ")
}

object InvitationCodec {
    private const val TAG = "sdoc-invitacion:"
    private const val CHECK_BYTES = 8

    fun decode(text: String): Invitation {
        // Pasted text may have been wrapped by a mail program: whitespace carries nothing.
        val compact = text.filterNot(Char::isWhitespace)
        if (!compact.startsWith(TAG)) throw ClientProblem("El texto pegado no es una invitación del despacho.")
        val damaged = ClientProblem("La invitación está dañada o incompleta. Cópiela de nuevo.")
        val bytes = runCatching { Base64.getUrlDecoder().decode(compact.removePrefix(TAG)) }.getOrElse { throw damaged }
        if (bytes.size <= CHECK_BYTES) throw damaged
        val payload = bytes.copyOfRange(0, bytes.size - CHECK_BYTES)
        if (!sha256(payload).copyOf(CHECK_BYTES).contentEquals(bytes.copyOfRange(payload.size, bytes.size))) throw damaged
        val invitation = runCatching { OfficeProtocol.json.decodeFromString(Invitation.serializer(), payload.decodeToString()) }
            .getOrElse { throw damaged }
        val valid = with(invitation) {
            listOf(api, ca).all { runCatching { URI(it).scheme in setOf("http", "https") && !URI(it).host.isNullOrEmpty() }.getOrDefault(false) } &&
                HEX_ID.matches(personId) && HEX_DIGEST.matches(rootSha256) &&
                kind in setOf("client", "lawyer") && signatureScheme in 1..2
        }
        return invitation.takeIf { valid } ?: throw ClientProblem("La invitación no es válida para este programa.")
    }

    fun encode(invitation: Invitation): String {
        val payload = OfficeProtocol.json.encodeToString(Invitation.serializer(), invitation).toByteArray()
        return TAG + Base64.getUrlEncoder().withoutPadding().encodeToString(payload + sha256(payload).copyOf(CHECK_BYTES))
    }
}

object InvitationSetup {
    /** Fetches the office root from the invitation's CA and keeps it only if it is the one the invitation names. */
    fun pinRoot(invitation: Invitation, transport: HttpTransport): ByteArray {
        val response = transport.send("GET", invitation.ca.trimEnd('/') + "/root")
        if (response.status != 200) throw ClientProblem("El servidor del despacho no entregó su certificado raíz (HTTP ${response.status}).")
        val root = response.body
        return CryptoTrace.shared.measure(
            TraceFlow.INVITACION, "Comparar la raíz del servidor con la huella de la invitación", "SHA-256", "FIPS 180-4",
            { _: ByteArray ->
                listOf(
                    TraceField.Text("Huella de la invitación", invitation.fingerprint()),
                    TraceField.Digest("Raíz recibida", "SHA-256", sha256(root)),
                    TraceField.Check("Coinciden", true, URI(invitation.ca).host),
                )
            },
        ) {
            if (Encoding.hex(sha256(root)) != invitation.rootSha256) {
                throw ClientProblem("El certificado raíz del servidor no coincide con la huella de la invitación. No continúe.")
            }
            root
        }
    }

    /** The invited device's configuration: its first device (purpose initial), with the pinned root. */
    fun profileConfig(invitation: Invitation, rootDer: ByteArray, deviceId: String, deviceClass: String, label: String): ProfileConfig {
        if (Encoding.hex(sha256(rootDer)) != invitation.rootSha256) throw ClientProblem("La raíz no es la de la invitación.")
        val config = ProfileConfig(
            invitation.api, invitation.ca, Encoding.base64(rootDer), invitation.rootSha256, invitation.personId,
            deviceId, deviceClass, label.trim(), invitation.signatureScheme, "initial",
        )
        try { config.validate() } catch (invalid: IllegalArgumentException) { throw ClientProblem(invalid.message.orEmpty()) }
        return config
    }

    /** The invitation for [person], pointing at the administrator's own office and root. */
    fun create(admin: ProfileConfig, person: RegisteredPerson): Invitation = Invitation(
        admin.apiBaseUrl, admin.caBaseUrl, person.personId, person.displayName, person.kind, person.signatureScheme,
        Encoding.hex(sha256(Encoding.base64(admin.rootDer))),
    )
}

interface ClientEntropy {
    /** A fresh device id, 32 lowercase hex digits. */
    fun newDeviceId(): String
}

object SecureClientEntropy : ClientEntropy {
    override fun newDeviceId(): String = Encoding.hex(Encoding.random(16))
}
