/*
 * Receiving-key backup and signing-key export. The SDBK backup of this device's X25519 key is
 * sealed by the native library under a random secret kept apart from it. Verifying rehearses the
 * restore: the pair must open, name this device and its receiving key, and really hold the private
 * key (an agreement through the restored handle must equal one the JDK makes from an ephemeral
 * key); only then does the device sign the rehearsal for the office, which activating a substitute
 * requires. The RSA signing pair of scheme 2 leaves as PEM, the private half encrypted.
 */
package org.veltetia.core

import java.nio.file.FileAlreadyExistsException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable

internal class Backups(private val c: SessionController) {
    suspend fun createReceivingBackup(write: (backup: ByteArray, secret: ByteArray) -> Unit) = c.act(c::sayRecovery) {
        val (backup, secret) = NativeBridge.backupCreate(c.keys.handle())
        try {
            write(backup, secret)
        } catch (occupied: FileAlreadyExistsException) {
            throw ClientProblem("Ya existe un archivo con ese nombre. Elija destinos nuevos.")
        } finally {
            secret.fill(0)
        }
        c.sayRecovery("Respaldo cifrado y secreto guardados en archivos separados. Ensaye ahora su restauración.")
    }

    /** Throws on any refusal (the screen shows its own message); the view's message tells why. */
    suspend fun verifyReceivingBackup(backup: ByteArray, secret: ByteArray, independentCustody: Boolean) =
        c.actOrThrow(c::sayRecovery) { rehearse(backup, secret, independentCustody) }

    private fun rehearse(backup: ByteArray, secret: ByteArray, independentCustody: Boolean) {
        if (!independentCustody) throw ClientProblem("Confirme la custodia separada del respaldo y de su secreto.")
        val restored = try {
            NativeBridge.backupOpen(backup, secret)
        } catch (malformed: IllegalArgumentException) {
            throw ClientProblem("El archivo no es un respaldo SDBK válido.")
        } catch (refused: SecurityException) {
            throw ClientProblem("El secreto no corresponde al respaldo o el archivo fue alterado.")
        }
        try {
            val ids = Encoding.hex(c.config.personId, 16) + Encoding.hex(c.config.deviceId, 16)
            if (!backup.copyOfRange(6, 38).contentEquals(ids) ||
                !NativeBridge.identityPublic(restored)[2].contentEquals(c.keys.receivingSpki)
            ) {
                throw ClientProblem("El respaldo no es de la clave de recepción de este equipo.")
            }
            val ephemeral = KeyPairGenerator.getInstance("X25519").generateKeyPair()
            val expected = KeyAgreement.getInstance("XDH").run {
                init(ephemeral.private)
                doPhase(KeyFactory.getInstance("XDH").generatePublic(X509EncodedKeySpec(c.keys.receivingSpki)), true)
                generateSecret()
            }
            val peer = ephemeral.public.encoded.let(::x25519Raw)
            val agreed = NativeBridge.agree(restored, peer)
            val holds = MessageDigest.isEqual(agreed, expected)
            agreed.fill(0)
            expected.fill(0)
            if (!holds) throw ClientProblem("El respaldo no contiene la clave privada de recepción.")
        } finally {
            NativeBridge.close(restored)
        }
        val receiving = Encoding.hex(c.keys.receivingRaw)
        val signature = c.keys.sign(OfficeProtocol.statement("backup-verified", c.config.deviceId, receiving))
        c.office.post<BackupVerified, DeviceReply>(
            "/devices/${c.config.deviceId}/backup-verified", BackupVerified(receiving, Encoding.base64(signature)),
        )
        c.recoveryState.update { it.copy(backupVerified = true, message = "Respaldo nuevo verificado y custodia separada confirmada.") }
    }

    /** The caller zeroes [password]. */
    suspend fun exportSigningKeys(password: ByteArray, write: (encryptedPrivatePem: ByteArray, publicPem: ByteArray) -> Unit) = c.act(c::sayClient) {
        if (c.keys.scheme != 2) throw ClientProblem("Solo una identidad de esquema 2 (RSA) exporta su clave de firma.")
        if (c.client.value.enrollmentState !in setOf("active", "provisioning")) {
            throw ClientProblem("La clave de firma se exporta cuando el equipo está inscrito.")
        }
        val (private, public) = NativeBridge.exportSigningPem(c.keys.handle(), password)
        write(private, public)
        c.sayClient("Clave de firma exportada: la privada cifrada con su contraseña y la pública en PEM.")
    }
}

/** A device's signed word that it restored its own receiving key from a backup and its secret. */
@Serializable
data class BackupVerified(val receivingPublicKey: String, val signature: String)
