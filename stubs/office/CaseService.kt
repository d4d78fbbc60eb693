/*
 * Part of the stand-in office server: cases and the global policy. Only an administrator creates
 * or edits a case or the policy; every case must keep within the policy (a joint case's threshold
 * at least its minimum, never more lawyers than its maximum), an edit must name the revision it
 * was made against, and an archived case is not edited. A person reads the cases they take part in
 * and, for one of them, its participants with their active devices.
 */
package org.veltetia.stub

import org.veltetia.core.CaseForm
import org.veltetia.core.CaseRecipient
import org.veltetia.core.CaseItem
import org.veltetia.core.CaseSelection
import org.veltetia.core.GlobalPolicyInfo

/** A case: its client, its lawyers (one of them the responsible manager), sharing mode and threshold. */
class Case(
    val id: String,
    var code: String,
    var clientPersonId: String,
    var lawyerPersonIds: List<String>,
    var managerPersonId: String?,
    var sharingMode: String,
    var threshold: Int,
    var archived: Boolean = false,
    var revision: Long = 1,
) {
    /** The people who receive each version: the client and every lawyer. */
    val participants: List<String> get() = listOf(clientPersonId) + lawyerPersonIds

    fun takesPart(personId: String): Boolean = personId in participants || personId == managerPersonId
}

class CaseService(private val office: Office) {
    val cases = LinkedHashMap<String, Case>()
    var policy = GlobalPolicyInfo(minThreshold = 1, maxLawyers = 5, revision = 1)
        private set

    fun case(id: String): Case = cases[id] ?: throw Refusal(404, "Caso desconocido.")

    fun reply(case: Case) = with(case) {
        CaseItem(id, code, archived, clientPersonId, lawyerPersonIds, managerPersonId, sharingMode, threshold, revision)
    }

    /** Why [case] would fall outside [bounds], or null when it keeps within them. */
    private fun outside(case: Case, bounds: GlobalPolicyInfo): String? = when {
        case.lawyerPersonIds.size > bounds.maxLawyers -> "La política global admite como máximo ${bounds.maxLawyers} abogados por caso."
        case.sharingMode == "joint" && case.threshold < bounds.minThreshold ->
            "La política global exige un umbral mínimo de ${bounds.minThreshold} en los casos conjuntos."
        else -> null
    }

    private fun check(form: CaseForm) {
        val people = office.registry.people
        val code = form.code.trim()
        if (code.isEmpty() || code.length > 64) throw Refusal(400, "El código del expediente debe tener entre 1 y 64 caracteres.")
        if (people[form.clientPersonId]?.kind != "client") throw Refusal(400, "El cliente debe ser una persona registrada como cliente.")
        if (form.lawyerPersonIds.isEmpty() || form.lawyerPersonIds.toSet().size != form.lawyerPersonIds.size ||
            form.lawyerPersonIds.any { people[it]?.kind != "lawyer" }
        ) throw Refusal(400, "Los abogados deben ser personas registradas como abogados, sin repetir.")
        if (form.managerPersonId !in form.lawyerPersonIds) throw Refusal(400, "El responsable debe ser uno de los abogados del caso.")
        if (form.sharingMode != "direct" && form.sharingMode != "joint") throw Refusal(400, "Modo de reparto desconocido.")
        if (form.threshold !in 1..form.lawyerPersonIds.size) throw Refusal(400, "El umbral debe estar entre 1 y el número de abogados.")
    }

    private fun apply(case: Case, form: CaseForm) {
        case.clientPersonId = form.clientPersonId
        case.lawyerPersonIds = form.lawyerPersonIds
        case.managerPersonId = form.managerPersonId
        case.sharingMode = form.sharingMode
        case.threshold = form.threshold
    }

    fun routes() = with(office) {
        route("GET", "/api/cases") { call ->
            val personId = call.session().personId
            ok(cases.cases.values.filter { it.takesPart(personId) }.map(::reply))
        }
        route("GET", "/api/cases/{id}") { call ->
            val case = case(call.params[0])
            if (!case.takesPart(call.session().personId)) throw Refusal(404, "Caso desconocido.")
            val recipients = case.participants.map { personId ->
                val devices = registry.devices.values.filter { it.personId == personId && it.state == "active" }
                CaseRecipient(personId, if (personId == case.clientPersonId) "client" else "lawyer", devices.map(registry::deviceReply))
            }
            ok(CaseSelection(reply(case), recipients))
        }
        route("GET", "/api/admin/cases") { call -> call.admin(); ok(cases.cases.values.map(::reply)) }
        route("POST", "/api/admin/cases") { call ->
            call.admin()
            val form = call.read<CaseForm>()
            check(form)
            val case = Case(freshId(), form.code.trim(), form.clientPersonId, form.lawyerPersonIds, form.managerPersonId, form.sharingMode, form.threshold)
            outside(case, policy)?.let { throw Refusal(409, it) }
            cases.cases[case.id] = case
            ok(reply(case), 201)
        }
        route("POST", "/api/admin/cases/{id}") { call ->
            call.admin()
            val case = case(call.params[0])
            val form = call.read<CaseForm>()
            if (case.archived) throw Refusal(409, "El expediente está archivado: solo lectura.")
            if (form.revision != case.revision) {
                throw Refusal(409, "El expediente cambió desde que se leyó (revisión ${case.revision}). Actualice y vuelva a intentarlo.")
            }
            check(form)
            val draft = Case(case.id, case.code, form.clientPersonId, form.lawyerPersonIds, form.managerPersonId, form.sharingMode, form.threshold)
            outside(draft, policy)?.let { throw Refusal(409, it) }
            apply(case, form)
            case.revision++
            ok(reply(case))
        }
        route("GET", "/api/policy") { call -> call.session(); ok(policy) }
        route("POST", "/api/admin/policy") { call ->
            call.admin()
            val form = call.read<GlobalPolicyInfo>()
            if (form.minThreshold < 1 || form.minThreshold > form.maxLawyers) {
                throw Refusal(400, "El umbral mínimo debe ser al menos 1 y no mayor que el máximo de abogados.")
            }
            val bounds = GlobalPolicyInfo(form.minThreshold, form.maxLawyers, policy.revision + 1)
            val breaking = cases.cases.values.filter { !it.archived && outside(it, bounds) != null }
            if (breaking.isNotEmpty()) throw Refusal(409, "Estos expedientes quedarían fuera de la política: ${breaking.joinToString { it.code }}.")
            policy = bounds
            ok(policy)
        }
    }
}
