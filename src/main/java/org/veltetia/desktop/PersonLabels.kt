/*
 * Turns server-issued person ids, directory entries and timestamps into display strings. Lookups
 * go through find, which checks the local admin's own entry before the people list. label, served
 * and scheme all build on find, and label falls back to an 8-character id preview when no entry
 * matches. The object holds no mutable state; the shared formatter gets a zone on each call.
 */
package org.veltetia.desktop

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.veltetia.core.PersonEntry
import org.veltetia.core.SignatureProfiles

/** Display helpers for people referred to by their server-issued id. */
object PersonLabels {

    /** Number of leading characters shown for a raw id. */
    private const val SHORT_ID_CHARS = 8

    /** Format for server-issued timestamps. */
    private val serverTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /**
     * A short, recognizable preview of a raw id (first [SHORT_ID_CHARS]
     * characters, followed by an ellipsis when cut).
     */
    fun shortId(id: String): String =
        if (id.length <= SHORT_ID_CHARS) id else id.take(SHORT_ID_CHARS) + "…"

    /** The directory entry for [personId], including the local admin's own row. */
    fun find(personId: String, people: List<PersonEntry>, me: PersonEntry?): PersonEntry? =
        if (me != null && me.personId == personId) me else people.firstOrNull { it.personId == personId }

    /**
     * The [PersonEntry.displayName] for [personId] when it is known locally
     * (including this device's own admin), otherwise the short preview of the
     * id.
     */
    fun label(personId: String, people: List<PersonEntry>, me: PersonEntry?): String =
        find(personId, people, me)?.displayName ?: shortId(personId)

    /**
     * The label for a person whose record carries its own display name: the
     * name followed by the short id, since names alone need not be unique.
     * Without a usable name it falls back to [label].
     */
    fun served(
        personId: String,
        displayName: String?,
        people: List<PersonEntry>,
        me: PersonEntry?,
    ): String {
        // A null, empty or whitespace-only name defers to the directory lookup. For example, id
        // "abcdef123456" with a blank name and no matching entry gives "abcdef12…".
        if (displayName.isNullOrBlank()) return label(personId, people, me)
        // A name N with id "abcdef123456" renders as "N (abcdef12…)".
        return "$displayName (${shortId(personId)})"
    }

    /**
     * The matching PersonEntry's signature scheme rendered via
     * [SignatureProfiles.label], or null if [personId] is unknown.
     */
    fun scheme(personId: String, people: List<PersonEntry>, me: PersonEntry?): String? {
        // Unlike label, an unknown id yields null rather than a preview.
        val entry = find(personId, people, me) ?: return null
        return SignatureProfiles.label(entry.signatureScheme)
    }

    /** Human label for a persona kind ("Cliente" / "Abogado"). */
    fun kind(kind: String): String = when (kind) {
        "client" -> "Cliente"
        "lawyer" -> "Abogado"
        else -> kind
    }

    /** Persona kind, plus the administration privilege when the person holds it. */
    fun role(person: PersonEntry): String {
        // Kinds other than client and lawyer pass through as they are.
        val base = kind(person.kind)
        // An admin lawyer renders as "Abogado · Administración".
        return if (person.admin) "$base · Administración" else base
    }

    /** Formats a server-issued Unix timestamp for administrative surfaces. */
    fun serverTime(epochSeconds: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        serverTimeFormat.withZone(zone).format(Instant.ofEpochSecond(epochSeconds))
}
