/*
 * The device's office configuration and the public state it keeps between runs. ProfileConfig's
 * eight leading strings are, in order: API base URL, CA base URL, the office root certificate
 * (standard base64 DER), its SHA-256 in lowercase hex, person id, device id, device class and
 * label. validate checks form only. PublicClientState holds the CRL floor, the newest revocation
 * list this device has accepted, so an older one is refused later, the retry copy of a device
 * operation whose answer was lost (DeviceRecovery), and the conformity signatures made here that
 * have not reached the office yet.
 */
package org.veltetia.core

import java.net.URI
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

internal val HEX_ID = Regex("[0-9a-f]{32}")
internal val HEX_DIGEST = Regex("[0-9a-f]{64}")
private const val LABEL_MAX_CODE_POINTS = 80

@Serializable
data class ProfileConfig(
    val apiBaseUrl: String,
    val caBaseUrl: String,
    val rootDer: String,
    val rootSha256: String,
    val personId: String,
    val deviceId: String,
    val deviceClass: String,
    val label: String,
    val signatureScheme: Int = 1,
    val enrollmentPurpose: String = "initial",
    val replacesDeviceId: String? = null,
) {
    fun validate() {
        require(hasHost(apiBaseUrl) && hasHost(caBaseUrl)) { "URL del despacho inválida." }
        require(rootDer.isNotEmpty() && runCatching { Encoding.base64(rootDer) }.isSuccess) { "Certificado raíz inválido." }
        require(HEX_DIGEST.matches(rootSha256)) { "Huella de la raíz inválida." }
        require(HEX_ID.matches(personId) && HEX_ID.matches(deviceId)) { "Identificadores inválidos." }
        require(deviceClass == "desktop" || deviceClass == "android") { "Clase de equipo desconocida." }
        require(label.isNotBlank() && label.codePointCount(0, label.length) <= LABEL_MAX_CODE_POINTS) { "Nombre de equipo inválido." }
        require(signatureScheme == 1 || signatureScheme == 2) { "Esquema de firma desconocido." }
        require(enrollmentPurpose in setOf("initial", "link", "replace", "recover")) { "Propósito desconocido." }
        require(
            if (enrollmentPurpose == "replace") replacesDeviceId != null && HEX_ID.matches(replacesDeviceId)
            else replacesDeviceId == null,
        ) { "El equipo anterior solo se indica al sustituir." }
    }

    private fun hasHost(url: String) =
        runCatching { URI(url) }.getOrNull()?.let { it.scheme in setOf("http", "https") && !it.host.isNullOrEmpty() } ?: false
}

object ProfileJson {
    val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
}

@Serializable
data class TrustFloor(val authority: String, val number: String, val observedAt: Long)

@Serializable
data class PublicClientState(
    val crlFloor: TrustFloor? = null,
    val pendingMutation: PendingMutation? = null,
    val pendingEndorsements: List<PendingEndorsement> = emptyList(),
)
