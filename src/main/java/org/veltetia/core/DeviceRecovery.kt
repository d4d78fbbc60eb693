/*
 * Recovery and replacement of a device. A replacement (purpose replace) receives its inventory from
 * the device it replaces. A recovery (purpose recover) waits until an administrator, after
 * re-identifying the person, grants it with the lost devices, which the office revokes at once; the
 * grant comes with an inventory of every part of that person the new device lacks. A backup of a
 * lost device's receiving key, restored only for a device the authorization lists while it is
 * current, lets the new device take that device's parts: reconciling wraps each of them again to
 * this device, through the ordinary delivery, and then drops the restored key. Activation needs
 * this device's own verified backup and a closed inventory (declared losses accepted explicitly);
 * it revokes the old device and makes this one active. A device operation carries an id the device
 * chooses, so the office answers a repeat with the outcome it recorded; while an answer is lost the
 * signed request stays as a retry copy in the profile (PublicClientState) until its outcome is
 * learnt or the copy is discarded.
 */
package org.veltetia.core

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable

@Serializable
data class RecoveryGrant(val lostDeviceIds: List<String>, val identified: Boolean, val signingKeyHash: String, val receivingPublicKey: String, val signature: String)

/** A lost device's wrapped part, as the office keeps it: from the envelope, or from the delivery [deliveryItemId]. */
@Serializable
data class SourcePart(val wrapped: WrappedKey, val deliveryItemId: String? = null)

@Serializable
data class DeviceOperationForm(val operationId: String, val acceptLosses: Boolean = false, val signature: String)

/** The signed request of a device operation whose answer was lost, kept to send again. */
@Serializable
data class PendingMutation(val id: String, val kind: String, val path: String, val body: String)

internal class DeviceRecovery(private val c: SessionController) {
    private val restored = ConcurrentHashMap<String, DeviceKeys>()

    init {
        c.onLock { restored.values.forEach { it.close() }; restored.clear() }
        c.trust.publicState.pendingMutation?.let { pending ->
            c.recoveryState.update { it.copy(operation = waiting(pending), hasPendingMutation = true, pendingOperation = true) }
        }
    }

    /** The administrator's grant for a recover request: lost devices revoked, re-identification confirmed. */
    suspend fun authorizeRecovery(enrollmentId: String, lostDeviceIds: Set<String>, identified: Boolean) = c.act(c::sayRecovery) {
        if (!identified) throw ClientProblem("Confirme la reidentificación externa de la persona.")
        val seen = c.recoveryState.value.candidate?.takeIf { it.id == enrollmentId } ?: throw ClientProblem("Consulte primero la solicitud de recuperación.")
        val lost = lostDeviceIds.map(::requireId).distinct().sorted()
        val statement = OfficeProtocol.statement("recovery-grant", seen.id, lost.joinToString(","), seen.signingKeyHash, seen.receivingPublicKey)
        val signature = c.signTraced(TraceFlow.APROBACION, "Firmar la autorización de recuperación", statement)
        val reply = c.office.post<RecoveryGrant, RecoveryInfo>(
            "/admin/enrollments/${seen.id}/recovery", RecoveryGrant(lost, true, seen.signingKeyHash, seen.receivingPublicKey, Encoding.base64(signature)),
        )
        c.refreshCrl()
        c.recoveryState.update { view -> view.copy(candidate = null, approvals = view.approvals.filterNot { it.id == seen.id }, authorization = reply) }
        c.sayRecovery("Recuperación autorizada y equipos perdidos revocados. Entregue al titular el ID ${reply.id}.")
    }

    suspend fun loadRecovery(recoveryId: String) = c.act(c::sayRecovery) {
        reload(recoveryId)
        c.sayRecovery("Autorización de recuperación consultada.")
    }

    internal fun reload(recoveryId: String): RecoveryInfo {
        val info = c.office.get<RecoveryInfo>("/recoveries/${requireId(recoveryId)}")
        c.recoveryState.update { it.copy(authorization = info) }
        settle()
        return info
    }

    suspend fun restartRecoveryInventory(recoveryId: String) = c.act(c::sayRecovery) {
        val id = requireId(recoveryId)
        outcome(mutate("restart_inventory", "/recoveries/$id/restart", id, false))
    }

    /** Throws on any refusal (the screen shows its own message); the view's message tells why. */
    suspend fun restoreReceivingBackup(sourceDeviceId: String, backup: ByteArray, secret: ByteArray) =
        c.actOrThrow(c::sayRecovery) { restore(sourceDeviceId.trim(), backup, secret) }

    private fun restore(source: String, backup: ByteArray, secret: ByteArray) {
        val loaded = c.recoveryState.value.authorization ?: throw ClientProblem("Consulte primero la autorización de recuperación.")
        val current = reload(loaded.id)
        if (current.state !in CURRENT || current.expiresAt <= System.currentTimeMillis() / 1000) throw ClientProblem("La autorización de recuperación no está vigente.")
        if (source !in current.sourceDeviceIds) throw ClientProblem("La autorización no incluye ese equipo.")
        val certified = c.trust.certificate(Encoding.base64(c.office.caGet<CertificatesReply>("/devices/$source").receiving))
        val handle = try {
            NativeBridge.backupOpen(backup, secret)
        } catch (malformed: IllegalArgumentException) {
            throw ClientProblem("El archivo no es un respaldo SDBK válido.")
        } catch (refused: SecurityException) {
            throw ClientProblem("El secreto no corresponde al respaldo o el archivo fue alterado.")
        }
        val keys = DeviceKeys(handle, c.config.signatureScheme)
        val ids = Encoding.hex(c.config.personId, 16) + Encoding.hex(source, 16)
        if (!backup.copyOfRange(6, 38).contentEquals(ids) || certified.deviceId != source || certified.personId != c.config.personId ||
            !keys.receivingSpki.contentEquals(certified.certificate.publicKey.encoded)
        ) {
            keys.close()
            throw ClientProblem("El respaldo no es de ese equipo.")
        }
        restored.put(source, keys)?.close()
        c.recoveryState.update { it.copy(restoredSourceDeviceIds = restored.keys.sorted()) }
        settle()
        c.sayRecovery("Clave de recepción de ${source.take(8)} restaurada temporalmente: reconcilie las claves antiguas.")
    }

    /** "Reconciliar claves antiguas": the restored devices' parts wrapped again to this device, then their keys dropped. */
    suspend fun clearRestoredBackups() = c.act(c::sayRecovery) {
        val authorization = c.recoveryState.value.authorization
        if (restored.isNotEmpty() && authorization != null) reconcile(reload(authorization.id))
        restored.values.forEach { it.close() }
        restored.clear()
        c.recoveryState.update { it.copy(restoredSourceDeviceIds = emptyList()) }
        settle()
        c.sayRecovery("Claves antiguas reconciliadas y descartadas de este equipo.")
    }

    private fun reconcile(authorization: RecoveryInfo) {
        c.deliveries.load(authorization.batchId ?: return)
        for (item in c.recoveryState.value.items) {
            val source = item.sourceDeviceId ?: continue
            val keys = restored[source]?.takeIf { item.state == "pending" } ?: continue
            val part = c.office.get<SourcePart>("/recoveries/${authorization.id}/items/${item.id}/source")
            val verified = c.documentDesk.verifiedVersion(item.documentId, item.version)
            val entry = verified.envelope.recipients.firstOrNull { it.personId == c.config.personId && it.role == item.role && it.shareIndex == item.shareIndex }
                ?: throw ClientProblem("El elemento no corresponde al sobre firmado.")
            val context = part.deliveryItemId?.let { deliveryContext(it, item.documentId, item.version, item.role, item.shareIndex, source) }
                ?: DocumentCrypto.context(item.documentId, item.version, item.role, item.shareIndex, source)
            val material = DocumentCrypto.unwrap(keys, part.wrapped, context)
            try {
                if (DocumentCrypto.commitment(item.documentId, item.version, item.role, item.shareIndex, material) != entry.commitment) {
                    throw ClientProblem("La parte restaurada no coincide con el sobre firmado.")
                }
                c.deliveries.send(item, verified, material)
            } finally {
                material.fill(0)
            }
            c.deliveries.show(c.deliveries.receive(item))
        }
    }

    /** "Retirar anterior y activar sustituto". */
    suspend fun activateReplacement(acceptLosses: Boolean) = c.act(c::sayRecovery) {
        outcome(mutate("activation", "/devices/${c.config.deviceId}/activate", c.config.deviceId, acceptLosses))
    }

    /** "Consultar o reintentar": asks the office; an operation it never received is sent again. */
    suspend fun refreshDeviceOperation() = c.act(c::sayRecovery) {
        val pending = c.trust.publicState.pendingMutation
        val id = pending?.id ?: c.recoveryState.value.operation?.id ?: throw ClientProblem("No hay ninguna operación que consultar.")
        val reply = try {
            c.office.get<OperationInfo>("/device-operations/$id")
        } catch (failure: Exception) {
            if (pending != null && failure is HttpFailure && failure.status == 404) return@act outcome(send(pending))
            if (unanswered(failure)) throw ClientProblem("El despacho sigue sin responder; la copia local se conserva.")
            throw failure
        }
        settled(reply)
        outcome(reply)
    }

    /** "Resolver resultado remoto pendiente": sends the kept copy again; the office answers with its outcome. */
    suspend fun retryPendingDeviceOperation() = c.act(c::sayRecovery) {
        outcome(send(c.trust.publicState.pendingMutation ?: throw ClientProblem("No hay ningún reintento local pendiente.")))
    }

    /** Drops only the local copy; what the office already accepted stays. */
    suspend fun discardPendingDeviceOperation(confirmed: Boolean) = c.act(c::sayRecovery) {
        if (!confirmed) throw ClientProblem("Confirme el descarte de la copia local.")
        settled(null)
        c.sayRecovery("Copia local descartada; lo aceptado en el despacho se conserva.")
    }

    /** Signs a device operation under a fresh id, keeps its copy in the profile, then sends it. */
    private fun mutate(kind: String, path: String, subject: String, acceptLosses: Boolean): OperationInfo {
        if (c.trust.publicState.pendingMutation != null) throw ClientProblem("Consulte, resuelva o descarte antes la operación pendiente.")
        val id = Encoding.hex(Encoding.random(16))
        val signature = c.signTraced(TraceFlow.ALTA, "Firmar la operación del equipo", OfficeProtocol.statement(kind, id, subject, acceptLosses.toString()))
        val body = OfficeProtocol.json.encodeToString(DeviceOperationForm.serializer(), DeviceOperationForm(id, acceptLosses, Encoding.base64(signature)))
        val pending = PendingMutation(id, kind, path, body)
        c.trust.updatePublicState { it.copy(pendingMutation = pending) }
        return send(pending)
    }

    /** A refusal is an outcome and drops the copy; anything else (no answer, an ended session) keeps it. */
    private fun send(pending: PendingMutation): OperationInfo {
        val reply = try {
            checkNotNull(c.office.call("POST", pending.path, pending.body, OperationInfo.serializer()))
        } catch (failure: Exception) {
            if (failure is HttpFailure && failure.status in 400..499 && failure.status != 401) {
                settled(OperationInfo(pending.id, pending.kind, "failed", "rechazada", failure.status.toString()))
                throw failure
            }
            c.recoveryState.update { it.copy(operation = waiting(pending), hasPendingMutation = true, pendingOperation = true) }
            settle()
            if (unanswered(failure)) throw ClientProblem("El despacho no respondió: la operación queda pendiente. Consulte o reintente su resultado.")
            throw failure
        }
        settled(reply)
        return reply
    }

    /** The operation's outcome is known (or its copy discarded): the copy goes. */
    private fun settled(operation: OperationInfo?) {
        if (c.trust.publicState.pendingMutation != null) c.trust.updatePublicState { it.copy(pendingMutation = null) }
        c.recoveryState.update { it.copy(operation = operation ?: it.operation, hasPendingMutation = false, pendingOperation = false) }
        settle()
    }

    private suspend fun outcome(reply: OperationInfo) {
        if (reply.kind == "activation") {
            c.refreshCrl()
            c.enrollment.pollDevices()
            c.sayRecovery("Sustituto activado y equipo anterior revocado. Inicie una sesión normal nueva.")
        } else {
            c.recoveryState.value.authorization?.let { reload(it.id).batchId }?.let(c.deliveries::load)
            c.sayRecovery("Inventario de recuperación reiniciado: los lotes anteriores dejan de contar.")
        }
    }

    /** Whether this device may be cut over now: its inventory closed, nothing restored or pending. */
    internal fun settle() = c.recoveryState.update { view ->
        val closed = when (c.config.enrollmentPurpose) {
            "recover" -> view.authorization?.state == "ready"
            "replace" -> view.batch?.let {
                it.targetDeviceId == c.config.deviceId && it.sourceDeviceId == c.config.replacesDeviceId && it.state in CLOSED && !it.hasMore
            } == true
            else -> false
        }
        val done = view.operation?.let { it.kind == "activation" && it.state == "completed" } == true
        view.copy(canActivate = closed && !done && !view.hasPendingMutation && view.restoredSourceDeviceIds.isEmpty())
    }

    private fun unanswered(failure: Exception) = failure is IOException || (failure is HttpFailure && failure.status >= 500)

    private fun waiting(pending: PendingMutation) = OperationInfo(pending.id, pending.kind, "pending", "sin respuesta del despacho", null)

    private companion object {
        val CURRENT = setOf("pending", "ready")
        val CLOSED = setOf("complete", "complete_with_losses")
    }
}
