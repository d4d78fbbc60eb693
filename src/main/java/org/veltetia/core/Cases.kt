/*
 * Cases and policies. An administrator creates cases (a client, lawyers with one responsible, a
 * sharing mode and a threshold) and sets the office-wide policy that bounds every case; the office
 * enforces both and refuses an edit made against an older revision of the case. Each person lists
 * the cases they take part in; selecting one gathers its recipients: the client and every lawyer,
 * each with the active devices whose receiving certificate checks against the pinned root and the
 * current revocation list, so nothing is later encrypted to a key the office merely claimed.
 */
package org.veltetia.core

import java.security.GeneralSecurityException
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable

@Serializable
data class CaseForm(
    val code: String,
    val clientPersonId: String,
    val lawyerPersonIds: List<String>,
    val managerPersonId: String,
    val threshold: Int,
    val sharingMode: String,
    val revision: Long? = null,
)

/** A participant of a case with the devices the office lists as active. */
@Serializable
data class CaseRecipient(val personId: String, val kind: String, val devices: List<DeviceReply>)

@Serializable
data class CaseSelection(val case: CaseItem, val recipients: List<CaseRecipient>)

internal class Cases(private val c: SessionController) {
    suspend fun listCases() = c.act(c::sayDocuments) { pollCases() }

    suspend fun selectCase(caseId: String) = c.act(c::sayDocuments) { select(caseId) }

    suspend fun selectCase(case: CaseItem) = selectCase(case.id)

    /** The 20-second refresh; a selected case that changed meanwhile is selected again, else its documents reload. */
    suspend fun pollCases() {
        val cases = c.office.list<CaseItem>("/cases")
        val selected = c.documentState.value.selectedCase
        c.documentState.update { it.copy(cases = cases, message = "Casos autorizados actualizados.") }
        val current = cases.firstOrNull { it.id == selected?.id }
        if (selected != null && current == null) {
            c.documentState.update { it.copy(selectedCase = null, documents = emptyList(), recipients = emptyList(), modeWarning = null) }
        } else if (current != null && current != selected) {
            select(current.id)
        } else if (current != null) {
            c.documentDesk.loadList(current.id)
        }
    }

    suspend fun refreshAdministration() = c.act(c::sayCases) {
        c.people.loadDirectory()
        reloadAdministration(c.caseState.value.me?.admin == true)
        c.sayCases("Casos y personas actualizados.")
    }

    suspend fun createCase(draft: CaseDraft) = c.act(c::sayCases) {
        val created = c.office.post<CaseForm, CaseItem>("/admin/cases", form(draft, null))
        reloadAdministration(true)
        c.sayCases("Expediente ${created.code} creado.")
    }

    suspend fun updateCasePolicy(item: CaseItem, draft: CaseDraft) = c.act(c::sayCases) {
        val updated = c.office.post<CaseForm, CaseItem>("/admin/cases/${item.id}", form(draft, item.revision))
        reloadAdministration(true)
        c.sayCases("Política de ${updated.code} guardada (revisión ${updated.revision}).")
    }

    suspend fun updateGlobalPolicy(minThreshold: Int, maxLawyers: Int) = c.act(c::sayCases) {
        val policy = c.office.post<GlobalPolicyInfo, GlobalPolicyInfo>("/admin/policy", GlobalPolicyInfo(minThreshold, maxLawyers))
        c.caseState.update { it.copy(global = policy) }
        c.sayCases("Política global guardada (revisión ${policy.revision}).")
    }

    /** An administrator sees every case; anyone else the cases they take part in. */
    private fun reloadAdministration(admin: Boolean) {
        val cases = c.office.list<CaseItem>(if (admin) "/admin/cases" else "/cases")
        val policy = c.office.get<GlobalPolicyInfo>("/policy")
        c.caseState.update { it.copy(cases = cases, global = policy) }
    }

    private suspend fun select(caseId: String) {
        val selection = c.office.get<CaseSelection>("/cases/$caseId")
        val case = selection.case
        // The participants' names come from the directory, which grows with one's cases.
        c.people.loadDirectory()
        c.refreshCrl()
        // An archived case is read-only: it offers no one to publish to.
        val recipients = if (case.archived) emptyList() else selection.recipients.map { person ->
            Recipient(person.personId, person.kind, person.devices.filter { certified(it, person.personId) }.map { RecipientDevice(it.id, it.label, it.deviceClass) })
        }
        val warning = when {
            case.archived -> "Expediente archivado: solo lectura."
            case.sharingMode == "direct" -> "Modo directo: el cliente y cada abogado reciben la clave completa y abren por su cuenta."
            else -> null
        }
        c.documentState.update { it.copy(selectedCase = case, documents = emptyList(), recipients = recipients, modeWarning = warning) }
        c.documentDesk.loadList(caseId)
    }

    /** Whether the device's receiving certificate is the root's, for this person, and not revoked or expired. */
    private fun certified(device: DeviceReply, personId: String): Boolean {
        if (device.state != "active") return false
        val issued = c.office.caGet<CertificatesReply>("/devices/${device.id}")
        return try {
            c.trust.requireValid(Encoding.base64(issued.receiving), device.id, personId)
            true
        } catch (refused: ClientProblem) {
            false
        } catch (forged: GeneralSecurityException) {
            false
        }
    }

    private fun form(draft: CaseDraft, revision: Long?) = CaseForm(
        draft.code.trim(), draft.clientPersonId, draft.lawyerPersonIds, draft.managerPersonId, draft.threshold, draft.sharingMode, revision,
    )
}
