/*
 * Part of the stand-in office server: recovery and replacement of a device. An administrator grants
 * a recover request, signed and naming the keys of the request, with the lost devices (revoked at
 * once) and the person's re-identification; the grant opens the request's challenge and a recovery
 * inventory for the new device. Only that device uses the authorization, while it is current: to
 * read it, to fetch a listed lost device's wrapped parts (which only a restored backup opens) and
 * to restart the inventory, after which earlier batches stop counting. Activation needs the
 * device's verified backup and its closed inventory (losses accepted); it revokes the old device
 * and makes the new one active. Device operations run once per operation id, and a repeat is
 * answered with the recorded outcome.
 */
package org.veltetia.stub

import org.veltetia.core.DeviceOperationForm
import org.veltetia.core.Encoding
import org.veltetia.core.OfficeProtocol
import org.veltetia.core.OperationInfo
import org.veltetia.core.RecoveryGrant
import org.veltetia.core.RecoveryInfo

class Recovery(val id: String, val personId: String, val targetDeviceId: String, val sourceDeviceIds: List<String>, var expiresAt: Long, var inventoryId: String) {
    var batchId: String? = null
    var completed = false
}

class RecoveryService(private val office: Office) {
    val recoveries = LinkedHashMap<String, Recovery>()
    private val operations = HashMap<String, Pair<String, OperationInfo>>()

    /** Test setting: while true the device operations answer 503, as an office that cannot be reached. */
    var unreachable = false

    fun recovery(id: String): Recovery = recoveries[id] ?: throw Refusal(404, "Recuperación desconocida.")

    fun state(recovery: Recovery): String = when {
        recovery.completed -> "completed"
        recovery.expiresAt <= now() -> "expired"
        office.deliveries.closure(recovery.inventoryId) != null -> "ready"
        else -> "pending"
    }

    /** A current recovery whose new device is the session's. */
    fun current(session: Session, id: String): Recovery {
        val recovery = recovery(id)
        if (recovery.targetDeviceId != session.deviceId) throw Refusal(403, "Solo el equipo nuevo usa esta autorización.")
        if (state(recovery) !in CURRENT) throw Refusal(409, "La autorización de recuperación no está vigente.")
        return recovery
    }

    private fun reply(recovery: Recovery) =
        RecoveryInfo(recovery.id, state(recovery), recovery.targetDeviceId, recovery.sourceDeviceIds, recovery.expiresAt, recovery.batchId)

    /** A fresh inventory of the recovery, its first batch open. */
    private fun inventory(recovery: Recovery, target: Triple<String, String, String>) {
        recovery.inventoryId = freshId()
        recovery.batchId = office.deliveries.open(recovery.personId, null, target, recovery.inventoryId, recovery).id
    }

    /** Runs [run] once for an operation id the device signed; a repeat gets the recorded outcome. */
    private fun operation(call: Call, deviceId: String, kind: String, subject: String, run: (Session, DeviceOperationForm) -> String): Reply {
        if (unreachable) throw Refusal(503, "Despacho no disponible.")
        val session = call.session()
        if (session.deviceId != deviceId) throw Refusal(403, "Solo el propio equipo hace esta operación.")
        val form = call.read<DeviceOperationForm>()
        operations[form.operationId]?.let { (owner, reply) -> if (owner == deviceId) return ok(reply) else throw Refusal(409, "Operación ajena.") }
        requireSigned(office.registry.device(deviceId).signingSpki, OfficeProtocol.statement(kind, form.operationId, subject, form.acceptLosses.toString()), form.signature)
        val reply = OperationInfo(form.operationId, kind, "completed", run(session, form))
        operations[form.operationId] = deviceId to reply
        return ok(reply)
    }

    fun routes() = with(office) {
        route("POST", "/api/admin/enrollments/{id}/recovery") { call ->
            val session = call.admin()
            val request = registry.request(call.params[0])
            val form = call.read<RecoveryGrant>()
            requireSigned(
                registry.device(session.deviceId).signingSpki,
                OfficeProtocol.statement("recovery-grant", request.id, form.lostDeviceIds.joinToString(","), form.signingKeyHash, form.receivingPublicKey),
                form.signature,
            )
            if (request.form.purpose != "recover" || request.state != "awaiting_recovery" || request.expiresAt <= now()) throw Refusal(409, "La solicitud no espera una recuperación.")
            if (!form.identified) throw Refusal(409, "Falta la reidentificación externa de la persona.")
            if (form.signingKeyHash != request.signingKeyHash || form.receivingPublicKey != request.receivingHex) {
                throw Refusal(409, "Las claves de la solicitud no son las que se revisaron.")
            }
            val lost = form.lostDeviceIds.distinct().map(registry::device)
            if (lost.size !in 1..2 || lost.any { it.personId != request.form.personId }) throw Refusal(409, "Indique uno o dos equipos perdidos de la persona que se recupera.")
            lost.filter { it.state != "revoked" }.forEach(registry::revoke)
            request.state = "challenge_ready"
            request.challenge = Encoding.base64(Encoding.random(32))
            val recovery = Recovery(freshId(), request.form.personId, request.form.deviceId, lost.map { it.id }, now() + 86_400, "")
            inventory(recovery, Triple(request.form.deviceId, request.signingKeyHash, request.receivingHex))
            recoveries[recovery.id] = recovery
            ok(reply(recovery), 201)
        }
        route("GET", "/api/recoveries/{id}") { call ->
            val session = call.session()
            val recovery = recovery(call.params[0])
            if (session.deviceId != recovery.targetDeviceId && !registry.person(session.personId).admin) throw Refusal(403, "Solo el equipo nuevo o un administrador la consultan.")
            ok(reply(recovery))
        }
        route("GET", "/api/recoveries/{id}/items/{itemId}/source") { call ->
            val recovery = current(call.session(), call.params[0])
            val item = deliveries.item(call.params[1])
            val source = item.sourceDeviceId
            if (item.batch.inventoryId != recovery.inventoryId || source == null || source !in recovery.sourceDeviceIds) throw Refusal(403, "La autorización no cubre ese elemento.")
            ok(deliveries.sourcePart(source, item.part))
        }
        route("POST", "/api/recoveries/{id}/restart") { call ->
            val recovery = recovery(call.params[0])
            operation(call, recovery.targetDeviceId, "restart_inventory", recovery.id) { session, _ ->
                current(session, recovery.id)
                if (session.scope != "provisioning") throw Refusal(403, "Solo el equipo nuevo, aún en alta, reinicia el inventario.")
                deliveries.batches.values.filter { it.inventoryId == recovery.inventoryId && it.state == "pending" }.forEach(deliveries::cancel)
                val target = registry.device(recovery.targetDeviceId)
                inventory(recovery, Triple(target.id, target.signingKeyHash, Encoding.hex(target.receivingRaw)))
                "inventario nuevo abierto"
            }
        }
        route("POST", "/api/devices/{id}/activate") { call ->
            val device = registry.device(call.params[0])
            operation(call, device.id, "activation", device.id) { _, form ->
                if (device.state != "provisioning" || device.purpose !in setOf("replace", "recover")) throw Refusal(409, "Este equipo no es un sustituto pendiente de activar.")
                if (!device.backupVerified) throw Refusal(409, "La activación requiere el respaldo verificado de este equipo.")
                val recovery = if (device.purpose == "recover") {
                    recoveries.values.lastOrNull { it.targetDeviceId == device.id && state(it) in CURRENT } ?: throw Refusal(409, "La autorización de recuperación no está vigente.")
                } else {
                    null
                }
                val closure = (recovery?.inventoryId ?: deliveries.latestInventory(device.replaces, device.id))?.let(deliveries::closure)
                    ?: throw Refusal(409, "El inventario no está cerrado.")
                if (closure == "complete_with_losses" && !form.acceptLosses) throw Refusal(409, "Acepte las pérdidas declaradas para activar.")
                (recovery?.sourceDeviceIds ?: listOfNotNull(device.replaces)).map(registry::device).filter { it.state != "revoked" }.forEach(registry::revoke)
                device.state = "active"
                recovery?.completed = true
                "anterior revocado y sustituto activo"
            }
        }
        route("GET", "/api/device-operations/{id}") { call ->
            if (unreachable) throw Refusal(503, "Despacho no disponible.")
            val (owner, reply) = operations[call.params[0]] ?: throw Refusal(404, "Operación desconocida.")
            if (owner != call.session().deviceId) throw Refusal(404, "Operación desconocida.")
            ok(reply)
        }
    }

    private companion object {
        val CURRENT = setOf("pending", "ready")
    }
}
