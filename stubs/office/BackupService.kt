/*
 * Part of the stand-in office server: receiving-key backups. A device reports, signed with its own
 * signing key, that it restored its receiving key from a backup; the office records it on the
 * device (Device.backupVerified), which the device list shows and activating a substitute requires.
 */
package org.veltetia.stub

import org.veltetia.core.BackupVerified
import org.veltetia.core.Encoding
import org.veltetia.core.OfficeProtocol

class BackupService(private val office: Office) {
    fun routes() = with(office) {
        route("POST", "/api/devices/{id}/backup-verified") { call ->
            val device = registry.device(call.params[0])
            if (call.session().deviceId != device.id) throw Refusal(403, "Solo el propio equipo acredita su respaldo.")
            val form = call.read<BackupVerified>()
            if (form.receivingPublicKey != Encoding.hex(device.receivingRaw)) {
                throw Refusal(409, "El respaldo no es de la clave de recepción certificada del equipo.")
            }
            requireSigned(device.signingSpki, OfficeProtocol.statement("backup-verified", device.id, form.receivingPublicKey), form.signature)
            device.backupVerified = true
            ok(registry.deviceReply(device))
        }
    }
}
