/*
 * People: the administrator registers a person (client or lawyer, with the signature scheme their
 * devices will use) and shows that person's invitation; the office reports once the person's
 * first device has received its certificates, which marks the invitation used. The directory each
 * device sees is the office's choice: all people for an administrator, else the people of one's
 * own cases and oneself.
 */
package org.veltetia.core

import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable

@Serializable
data class PersonForm(val displayName: String, val kind: String, val identityVerified: Boolean, val signatureScheme: Int)

@Serializable
data class RegistrationReply(val personId: String, val used: Boolean)

internal class People(private val c: SessionController) {
    /** The 20-second refresh of the directory and the shown invitation; failures propagate. */
    suspend fun refreshPeople() {
        loadDirectory()
        val shown = c.recoveryState.value.shownRegistration ?: return
        val used = c.office.get<RegistrationReply>("/admin/people/${shown.personId}").used
        c.recoveryState.update { if (it.shownRegistration == shown) it.copy(registrationUsed = used) else it }
    }

    suspend fun registerPerson(displayName: String, kind: String, identityVerified: Boolean, signatureScheme: Int) = c.act(c::sayRecovery) {
        val person = c.office.post<PersonForm, PersonEntry>("/admin/people", PersonForm(displayName.trim(), kind, identityVerified, signatureScheme))
        c.recoveryState.update {
            it.copy(
                registeredPerson = RegisteredPerson(person.personId, person.displayName, person.kind, person.signatureScheme),
                shownRegistration = ShownRegistration(person.personId), registrationUsed = false,
                message = "Persona registrada: ${person.displayName}. Entregue su invitación.",
            )
        }
        loadDirectory()
    }

    /** Closes the invitation card; the invitation itself stays valid for the person who received it. */
    suspend fun dismissRegistration(personId: String) {
        c.recoveryState.update {
            if (it.shownRegistration?.personId != personId) it
            else it.copy(registeredPerson = null, shownRegistration = null, registrationUsed = false)
        }
    }

    /** The directory this device may see and its own row. */
    fun loadDirectory() {
        val me = c.office.get<PersonEntry>("/me")
        val people = c.office.list<PersonEntry>("/people")
        c.caseState.update { it.copy(me = me, people = people) }
    }
}
