/*
 * Part of the stand-in office server: cases and policies. Not written yet.
 */
package org.veltetia.stub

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
}

class CaseService(private val office: Office) {
    val cases = LinkedHashMap<String, Case>()

    fun case(id: String): Case = cases[id] ?: throw Refusal(404, "Caso desconocido.")

    fun routes() = with(office) {
    }
}
