/*
 * Part of the stand-in office server: conformity signatures of a version. The case's client and
 * its responsible lawyer (the manager) each sign, from their own device in a full session, the
 * hash of the version's envelope; the office checks the signature against that device's certified
 * key and the hash against the envelope it holds, keeps one signature per role and adds its own
 * registration time. A resent signature it already holds is answered as it was.
 */
package org.veltetia.stub

import org.veltetia.core.EndorsementForm
import org.veltetia.core.EndorsementRecord
import org.veltetia.core.EndorsementRoles
import org.veltetia.core.EndorsementSigner
import org.veltetia.core.EndorsementsReply
import org.veltetia.core.Encoding
import org.veltetia.core.endorsementStatement
import org.veltetia.core.sha3

class EndorsementService(private val office: Office) {
    val stored = ArrayList<EndorsementRecord>()

    private fun signers(case: Case): List<EndorsementSigner> =
        listOfNotNull(case.clientPersonId to 1, case.managerPersonId?.let { it to 2 }).map { (personId, role) ->
            EndorsementSigner(personId, office.registry.person(personId).displayName, EndorsementRoles.name(role))
        }

    fun routes() = with(office) {
        route("GET", "/api/documents/{id}/versions/{version}/endorsements") { call ->
            val document = documents.document(call.params[0])
            val case = documents.participating(call.session(), document.caseId)
            val envelope = documents.version(document, call.params[1].toLongOrNull() ?: 0).envelope
            val held = stored.filter { it.documentId == document.id && it.version == envelope.version }
            ok(EndorsementsReply(document.id, envelope.version, envelope.sharingMode, signers(case), held))
        }
        route("POST", "/api/documents/{id}/versions/{version}/endorsements") { call ->
            val session = call.session()
            val document = documents.document(call.params[0])
            val case = documents.participating(session, document.caseId)
            val version = documents.version(document, call.params[1].toLongOrNull() ?: 0)
            val number = version.envelope.version
            val form = call.read<EndorsementForm>()
            val signer = signers(case).firstOrNull { it.role == form.role } ?: throw Refusal(400, "Papel de firma desconocido.")
            if (session.scope != "normal" || signer.personId != session.personId) {
                throw Refusal(403, "Solo firman el cliente y el abogado responsable del expediente.")
            }
            if (form.envelopeSha3 != Encoding.hex(sha3(version.envelopeBytes))) throw Refusal(409, "La firma no corresponde al sobre de esta versión.")
            requireSigned(registry.device(session.deviceId).signingSpki, endorsementStatement(document.id, number, form.envelopeSha3, form.role), form.signature)
            stored.firstOrNull { it.documentId == document.id && it.version == number && it.role == form.role }?.let { held ->
                if (held.deviceId == session.deviceId && held.signature == form.signature) return@route ok(held)
                throw Refusal(409, "Esta versión ya tiene la firma de ese firmante.")
            }
            val record = EndorsementRecord(document.id, number, form.role, session.personId, session.deviceId, form.envelopeSha3, form.signature, now())
            stored += record
            ok(record, 201)
        }
    }
}
