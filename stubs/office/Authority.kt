/*
 * Stand-in for the office's laboratory CA (part of the stand-in office server, not shipped with
 * the app). It makes a self-signed Ed25519 root at start, issues each enrolled device a signing
 * and a receiving certificate carrying its person id (OU) and device id (CN), and keeps the
 * root-signed X.509 revocation list whose number grows with every revocation.
 */
package org.veltetia.stub

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.CRLNumber
import org.bouncycastle.asn1.x509.CRLReason
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509v2CRLBuilder
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class Authority(private val validDays: Long = 365) {
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val issuer = X500Name("CN=Raíz del despacho (prueba),O=Oficina de prueba")
    private var serial = BigInteger.ONE
    private val revoked = LinkedHashMap<BigInteger, Date>()
    private var crlNumber: BigInteger = BigInteger.ZERO
    val root: X509Certificate = certificate(issuer, SubjectPublicKeyInfo.getInstance(keys.public.encoded), authority = true)
    var crl: ByteArray = ByteArray(0)
        private set

    init {
        publishCrl()
    }

    /** A device certificate for [spki], valid for [days]; [signing] picks digitalSignature, else keyAgreement. */
    fun issue(spki: ByteArray, personId: String, deviceId: String, signing: Boolean, days: Long = validDays): X509Certificate =
        certificate(X500Name("CN=$deviceId,OU=$personId,O=Oficina de prueba"), SubjectPublicKeyInfo.getInstance(spki), authority = false, signing = signing, days = days)

    fun revoke(vararg certificates: X509Certificate) {
        certificates.forEach { revoked[it.serialNumber] = Date() }
        publishCrl()
    }

    private fun certificate(subject: X500Name, key: SubjectPublicKeyInfo, authority: Boolean, signing: Boolean = true, days: Long = validDays): X509Certificate {
        serial = serial.add(BigInteger.ONE)
        val now = System.currentTimeMillis()
        val builder = X509v3CertificateBuilder(issuer, serial, Date(now - 60_000), Date(now + days * 86_400_000), subject, key)
        builder.addExtension(Extension.basicConstraints, true, BasicConstraints(authority))
        val usage = when {
            authority -> KeyUsage.keyCertSign or KeyUsage.cRLSign
            signing -> KeyUsage.digitalSignature
            else -> KeyUsage.keyAgreement
        }
        builder.addExtension(Extension.keyUsage, true, KeyUsage(usage))
        return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("Ed25519").build(keys.private)))
    }

    private fun publishCrl() {
        crlNumber = crlNumber.add(BigInteger.ONE)
        val now = Date()
        val builder = X509v2CRLBuilder(issuer, now)
        builder.setNextUpdate(Date(now.time + 86_400_000))
        revoked.forEach { (number, date) -> builder.addCRLEntry(number, date, CRLReason.keyCompromise) }
        builder.addExtension(Extension.cRLNumber, false, CRLNumber(crlNumber))
        crl = builder.build(JcaContentSignerBuilder("Ed25519").build(keys.private)).encoded
    }
}
