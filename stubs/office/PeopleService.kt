/*
 * Part of the stand-in office server: people. An administrator registers a person, whose first
 * device then enrolls with purpose initial and waits for an administrator's approval; the person's
 * registration counts as used once a device of theirs has received its certificates. The directory
 * shows an administrator everyone, anyone else the people of their own cases and themself.
 */
package org.veltetia.stub

import org.veltetia.core.PersonForm
import org.veltetia.core.PersonEntry
import org.veltetia.core.RegistrationReply

class PeopleService(private val office: Office) {
    fun reply(person: Person) = PersonEntry(person.id, person.displayName, person.kind, person.admin, person.signatureScheme)

    fun routes() = with(office) {
        route("POST", "/api/admin/people") { call ->
            call.admin()
            val form = call.read<PersonForm>()
            val name = form.displayName.trim()
            if (name.isEmpty() || name.length > 80) throw Refusal(400, "El nombre debe tener entre 1 y 80 caracteres.")
            if (form.kind != "client" && form.kind != "lawyer") throw Refusal(400, "Tipo de persona desconocido.")
            if (form.signatureScheme !in 1..2) throw Refusal(400, "Esquema de firma desconocido.")
            val person = Person(freshId(), name, form.kind, admin = false, form.signatureScheme)
            registry.people[person.id] = person
            ok(reply(person), 201)
        }
        route("GET", "/api/admin/people/{id}") { call ->
            call.admin()
            val person = registry.person(call.params[0])
            ok(RegistrationReply(person.id, person.registrationUsed))
        }
        route("GET", "/api/people") { call ->
            val session = call.session()
            val all = registry.person(session.personId).admin && session.scope == "normal"
            val seen = cases.cases.values.filter { it.takesPart(session.personId) }
                .flatMap { it.participants + listOfNotNull(it.managerPersonId) }.toSet() + session.personId
            ok(registry.people.values.filter { all || it.id in seen }.map(::reply))
        }
    }
}
