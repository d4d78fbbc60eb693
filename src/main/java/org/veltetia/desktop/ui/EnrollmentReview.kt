/*
 * Builds the display model for one enrollment request and compares it against a fresher candidate.
 * A review is built by one of the two factories, from either a stored pending enrollment or a live
 * candidate, and its derived properties turn the raw fields into fingerprint text and labels. A
 * later candidate with the same id can then be checked with differsFrom and confirmedBy to catch
 * changed keys or a state that is no longer pending approval.
 */
package org.veltetia.desktop.ui

import org.veltetia.core.EnrollmentCandidate
import org.veltetia.core.EnrollmentLabels
import org.veltetia.core.PendingEnrollment
import org.veltetia.core.PersonEntry
import org.veltetia.core.SigningFingerprint
import org.veltetia.desktop.PersonLabels

/**
 * Everything the screen shows about one enrollment request, with the person
 * already resolved to a display name.
 *
 * [of] has two sources: a stored pending enrollment, and a live candidate whose
 * person is looked up among the known people.
 */
data class EnrollmentReview(
    val id: String,
    val personName: String,
    /**
     * The person's declared kind, raw. Null when the review cannot resolve the
     * person.
     */
    val personKind: String?,
    val label: String,
    val deviceClass: String,
    val purpose: String,
    val state: String,
    val signingKeyHash: String,
    val receivingPublicKey: String,
    val expiresAt: Long,
) {
    /**
     * Short form of the signing key hash, computed on each read; fullFingerprint shows the same
     * hash in full.
     */
    val fingerprint: String get() = SigningFingerprint.short(signingKeyHash)

    /**
     * The full upper-cased hash split into lines of 16 characters, each line
     * grouped by 4 characters joined with a middle dot.
     */
    val fullFingerprint: List<String>
        get() = signingKeyHash.uppercase()
            .chunked(16)
            .map { it.chunked(4).joinToString("·") }

    /** Display label for the person's kind, or null when the kind is unknown. */
    val kindLabel: String? get() = personKind?.let { EnrollmentLabels.kind(it) }
    /**
     * Unlike kindLabel these are never null, because deviceClass and purpose are always present.
     */
    val classLabel: String get() = EnrollmentLabels.deviceClass(deviceClass)
    val purposeLabel: String get() = EnrollmentLabels.purpose(purpose)

    /**
     * True only for the same request id with a changed signing hash or receiving key; a null
     * candidate or a different id gives false. For example, a candidate with the same id and
     * signing hash but a new receiving key returns true.
     */
    fun differsFrom(candidate: EnrollmentCandidate?): Boolean =
        candidate != null &&
            candidate.id == id &&
            (candidate.signingKeyHash != signingKeyHash ||
                candidate.receivingPublicKey != receivingPublicKey)

    /**
     * Whether [candidate] is the request this review is about, still pending
     * approval and with the same keys as shown here.
     */
    fun confirmedBy(candidate: EnrollmentCandidate?): Boolean =
        candidate != null &&
            candidate.id == id &&
            candidate.state == "pending_approval" &&
            !differsFrom(candidate)

    companion object {
        // Copies every field across unchanged, so the stored name and kind are used without any
        // lookup.
        fun of(pending: PendingEnrollment): EnrollmentReview = EnrollmentReview(
            id = pending.id,
            personName = pending.personName,
            personKind = pending.personKind,
            label = pending.label,
            deviceClass = pending.deviceClass,
            purpose = pending.purpose,
            state = pending.state,
            signingKeyHash = pending.signingKeyHash,
            receivingPublicKey = pending.receivingPublicKey,
            expiresAt = pending.expiresAt,
        )

        fun of(
            candidate: EnrollmentCandidate,
            people: List<PersonEntry>,
            me: PersonEntry?,
        ): EnrollmentReview {
            // May be null when neither the list nor me matches the person id.
            val person = PersonLabels.find(candidate.personId, people, me)
            // With no match, the name falls back to the short id and personKind stays null, so
            // kindLabel is null too.
            return EnrollmentReview(
                id = candidate.id,
                personName = person?.displayName ?: PersonLabels.shortId(candidate.personId),
                personKind = person?.kind,
                label = candidate.label,
                deviceClass = candidate.deviceClass,
                purpose = candidate.purpose,
                state = candidate.state,
                signingKeyHash = candidate.signingKeyHash,
                receivingPublicKey = candidate.receivingPublicKey,
                expiresAt = candidate.expiresAt,
            )
        }
    }
}
