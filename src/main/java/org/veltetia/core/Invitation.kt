/*
 * Invitations: what the administrator's device hands a newly registered person (as text and QR),
 * and how the invited desktop checks it against the office before it trusts the office's root.
 */
package org.veltetia.core

class Invitation(val api: String, val name: String?) {
    fun fingerprint(): String = TODO("Register people and invite their devices")
}

object InvitationCodec {
    fun decode(text: String): Invitation = TODO("Register people and invite their devices")
    fun encode(invitation: Invitation): String = TODO("Register people and invite their devices")
}

object InvitationSetup {
    fun pinRoot(invitation: Invitation, transport: HttpTransport): ByteArray = TODO("Register people and invite their devices")
    fun profileConfig(invitation: Invitation, rootDer: ByteArray, deviceId: String, deviceClass: String, label: String): ProfileConfig =
        TODO("Register people and invite their devices")
    fun create(admin: ProfileConfig, person: RegisteredPerson): Invitation = TODO("Register people and invite their devices")
}

interface ClientEntropy {
    /** A fresh device id, 32 lowercase hex digits. */
    fun action(): String
}

object SecureClientEntropy : ClientEntropy {
    override fun action(): String = Encoding.hex(Encoding.random(16))
}
