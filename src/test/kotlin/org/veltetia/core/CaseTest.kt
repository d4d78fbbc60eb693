package org.veltetia.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.veltetia.stub.Person
import org.veltetia.stub.freshId

class CaseTest {
    private fun OfficeFixture.person(name: String, kind: String): String =
        Person(freshId(), name, kind, false, 1).also { standIn.office.registry.people[it.id] = it }.id

    @Test
    fun theAdministratorCreatesAndEditsCasesAndAStaleEditIsRefused(): Unit = OfficeFixture().use { office ->
        val admin = office.admin()
        val client = office.person("Ana", "client")
        val (luis, marta, nora) = listOf("Luis", "Marta", "Nora").map { office.person(it, "lawyer") }
        runBlocking {
            refreshCaseAdministration(admin)
            createCase(admin, CaseDraft("EXP-1", client, listOf(luis, marta), marta, 2, "joint"))
            createCase(admin, CaseDraft("EXP-2", client, listOf(nora), nora, 1, "direct"))
        }
        val (joint, direct) = admin.cases.value.cases
        assertEquals(listOf(client, listOf(luis, marta), marta, 2, "joint"), listOf(joint.clientPersonId, joint.lawyerPersonIds, joint.managerPersonId, joint.threshold, joint.sharingMode))
        assertEquals(listOf(listOf(nora), "direct"), listOf(direct.lawyerPersonIds, direct.sharingMode))
        runBlocking { updateCasePolicy(admin, joint, CaseDraft("EXP-1", client, listOf(luis, marta, nora), nora, 3, "direct")) }
        val edited = admin.cases.value.cases.first()
        assertEquals(listOf(3, nora, "direct", 2L), listOf(edited.threshold, edited.managerPersonId, edited.sharingMode, edited.revision))
        runBlocking { updateCasePolicy(admin, joint, CaseDraft("EXP-1", client, listOf(luis), luis, 1, "joint")) }
        assertEquals("El expediente cambió desde que se leyó (revisión 2). Actualice y vuelva a intentarlo.", admin.cases.value.message)
        assertEquals(edited, admin.cases.value.cases.first())
    }

    @Test
    fun theGlobalPolicyBoundsEveryCase(): Unit = OfficeFixture().use { office ->
        val admin = office.admin()
        val client = office.person("Ana", "client")
        val lawyers = listOf("Luis", "Marta", "Nora").map { office.person(it, "lawyer") }
        val two = lawyers.take(2)
        runBlocking {
            refreshCaseAdministration(admin)
            createCase(admin, CaseDraft("EXP-1", client, two, two[0], 1, "joint"))
            updateGlobalPolicy(admin, 2, 2)
        }
        assertEquals("Estos expedientes quedarían fuera de la política: EXP-1.", admin.cases.value.message)
        runBlocking {
            updateCasePolicy(admin, admin.cases.value.cases.single(), CaseDraft("EXP-1", client, two, two[0], 1, "direct"))
            updateGlobalPolicy(admin, 2, 2)
        }
        assertEquals(GlobalPolicyInfo(2, 2, 2), admin.cases.value.global)
        runBlocking { createCase(admin, CaseDraft("EXP-2", client, lawyers, lawyers[0], 2, "joint")) }
        assertEquals("La política global admite como máximo 2 abogados por caso.", admin.cases.value.message)
        runBlocking { createCase(admin, CaseDraft("EXP-3", client, two, two[0], 1, "joint")) }
        assertEquals("La política global exige un umbral mínimo de 2 en los casos conjuntos.", admin.cases.value.message)
        assertEquals(listOf("EXP-1"), admin.cases.value.cases.map { it.code })
    }

    @Test
    fun eachParticipantListsOnlyTheirCasesSelectsOneAndSeesANewOne(): Unit = OfficeFixture().use { office ->
        val admin = office.admin()
        val client = office.person("Ana", "client")
        val (luis, marta) = listOf("Luis", "Marta").map { office.person(it, "lawyer") }
        val lawyerDesk = office.approved(admin, luis, "initial")
        val clientDesk = office.approved(admin, client, "initial")
        // The directory is read at sign-in, before the cases exist, as the desktop does.
        runBlocking { refreshCaseAdministration(lawyerDesk) }
        runBlocking {
            createCase(admin, CaseDraft("EXP-1", client, listOf(luis, marta), luis, 2, "joint"))
            createCase(admin, CaseDraft("EXP-2", client, listOf(marta), marta, 1, "direct"))
            lawyerDesk.listCases()
            clientDesk.listCases()
        }
        assertEquals(listOf("EXP-1"), lawyerDesk.documents.value.cases.map { it.code })
        assertEquals(listOf("EXP-1", "EXP-2"), clientDesk.documents.value.cases.map { it.code })
        // Documents.loadList, called last by selectCase, belongs to another area: its outcome is not checked here.
        runCatching { runBlocking { lawyerDesk.selectCase(lawyerDesk.documents.value.cases.single()) } }
        assertEquals(setOf(client, luis, marta), lawyerDesk.cases.value.people.map { it.personId }.toSet())
        val view = lawyerDesk.documents.value
        assertEquals(listOf("EXP-1", luis, "joint"), listOf(view.selectedCase?.code, view.selectedCase?.managerPersonId, view.selectedCase?.sharingMode))
        assertEquals(
            listOf(Triple(client, "client", listOf(clientDesk.state.value.deviceId)), Triple(luis, "lawyer", listOf(lawyerDesk.state.value.deviceId)), Triple(marta, "lawyer", emptyList())),
            view.recipients.map { r -> Triple(r.personId, r.kind, r.devices.map { it.deviceId }) },
        )
        assertNull(view.modeWarning)
        runBlocking { createCase(admin, CaseDraft("EXP-3", client, listOf(luis), luis, 1, "direct")); lawyerDesk.pollCases() }
        assertEquals(listOf("EXP-1", "EXP-3"), lawyerDesk.documents.value.cases.map { it.code })
    }
}
