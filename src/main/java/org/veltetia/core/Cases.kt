/*
 * Cases and policies: not written yet.
 */
package org.veltetia.core

internal class Cases(private val c: SessionController) {
    suspend fun listCases(): Unit = TODO("Cases and policies")
    suspend fun selectCase(caseId: String): Unit = TODO("Cases and policies")
    suspend fun selectCase(case: CaseItem): Unit = TODO("Cases and policies")
    suspend fun pollCases(): Unit = TODO("Cases and policies")
    suspend fun refreshAdministration(): Unit = TODO("Cases and policies")
    suspend fun createCase(draft: CaseDraft): Unit = TODO("Cases and policies")
    suspend fun updateCasePolicy(item: CaseItem, draft: CaseDraft): Unit = TODO("Cases and policies")
    suspend fun updateGlobalPolicy(minThreshold: Int, maxLawyers: Int): Unit = TODO("Cases and policies")
}
