/*
 * The office root this device pinned, the newest revocation list it accepted and the checks of
 * other devices' certificates against both. A list is accepted only when the root signed it and
 * its number is not below the floor kept in the public state; a higher number moves the floor and
 * saves it, so a replayed older list is refused later, after a restart too.
 */
package org.veltetia.core

import java.math.BigInteger
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import java.security.cert.X509Certificate

/** The ids a device certificate carries: the person in OU, the device in CN. */
internal data class CertifiedDevice(val personId: String, val deviceId: String, val certificate: X509Certificate)

internal class Trust(
    private val config: ProfileConfig,
    initial: PublicClientState,
    private val save: (PublicClientState) -> Unit,
) {
    private val factory = CertificateFactory.getInstance("X.509")
    @Volatile var publicState: PublicClientState = initial
        private set
    @Volatile private var crl: X509CRL? = null

    val root: X509Certificate by lazy {
        factory.generateCertificate(Encoding.base64(config.rootDer).inputStream()) as X509Certificate
    }

    @Synchronized
    fun accept(der: ByteArray): X509CRL {
        val candidate = factory.generateCRL(der.inputStream()) as X509CRL
        candidate.verify(root.publicKey)
        val number = crlNumber(candidate)
        val floor = publicState.crlFloor?.takeIf { it.authority == config.rootSha256 }?.let { BigInteger(it.number) }
        if (floor != null && number < floor) throw ClientProblem("La lista de revocación es anterior a la ya aceptada.")
        if (floor == null || number > floor) {
            publicState = publicState.copy(crlFloor = TrustFloor(config.rootSha256, number.toString(), candidate.thisUpdate.time / 1000))
            save(publicState)
        }
        crl = candidate
        return candidate
    }

    /** Changes the saved public state (beside the CRL floor) and persists it. */
    @Synchronized
    fun updatePublicState(change: (PublicClientState) -> PublicClientState) {
        publicState = change(publicState)
        save(publicState)
    }

    /** Parses [der] and checks that the office root issued it. */
    fun certificate(der: ByteArray): CertifiedDevice {
        val certificate = factory.generateCertificate(der.inputStream()) as X509Certificate
        certificate.verify(root.publicKey)
        val names = certificate.subjectX500Principal.getName("RFC2253").split(',').associate {
            it.substringBefore('=').trim() to it.substringAfter('=').trim()
        }
        return CertifiedDevice(names["OU"].orEmpty(), names["CN"].orEmpty(), certificate)
    }

    /** 0 when valid now, 2 when the accepted list revokes it, 3 when outside its validity. */
    fun status(certificate: X509Certificate): Int = when {
        crl?.isRevoked(certificate) == true -> 2
        else -> try { certificate.checkValidity(); 0 } catch (_: CertificateException) { 3 }
    }

    /** A certificate of [deviceId] that is valid now, or a refusal to show. */
    fun requireValid(der: ByteArray, deviceId: String, personId: String? = null): CertifiedDevice {
        val device = certificate(der)
        if (device.deviceId != deviceId || (personId != null && device.personId != personId)) {
            throw ClientProblem("El certificado no corresponde al equipo ${deviceId.take(8)}.")
        }
        when (status(device.certificate)) {
            2 -> throw ClientProblem("El certificado del equipo ${deviceId.take(8)} está revocado.")
            3 -> throw ClientProblem("El certificado del equipo ${deviceId.take(8)} no está vigente.")
        }
        return device
    }

    /** The CRL number extension (2.5.29.20): an OCTET STRING holding an INTEGER. */
    private fun crlNumber(crl: X509CRL): BigInteger {
        val outer = crl.getExtensionValue("2.5.29.20") ?: throw ClientProblem("Lista de revocación sin número.")
        val inner = derValue(outer, 0x04)
        return BigInteger(derValue(inner, 0x02))
    }

    private fun derValue(bytes: ByteArray, tag: Int): ByteArray {
        require(bytes.isNotEmpty() && bytes[0].toInt() == tag)
        var length = bytes[1].toInt() and 0xff
        var start = 2
        if (length > 0x7f) {
            val count = length and 0x7f
            length = (0 until count).fold(0) { value, index -> (value shl 8) or (bytes[2 + index].toInt() and 0xff) }
            start += count
        }
        return bytes.copyOfRange(start, start + length)
    }
}
