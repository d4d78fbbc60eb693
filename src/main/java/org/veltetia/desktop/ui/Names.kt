/*
 * Names that several screens show for ids: a person from the directory, the icon of their kind, a
 * document version and the code of the case a document belongs to.
 */
package org.veltetia.desktop.ui

import androidx.compose.ui.graphics.vector.ImageVector
import org.veltetia.core.CaseAdminView
import org.veltetia.core.DocumentView
import org.veltetia.desktop.PersonLabels

/** The directory name of [personId], or its short id when it is unknown here. */
fun personName(personId: String, cases: CaseAdminView): String = PersonLabels.label(personId, cases.people, cases.me)

/** A shield for a lawyer, a person for anyone else. */
fun personIcon(personId: String, cases: CaseAdminView): ImageVector =
    personKindIcon(PersonLabels.find(personId, cases.people, cases.me)?.kind)

/** For example "Documento 3f2a9c1b… · versión 2 · EXP-7" when the case is known. */
fun versionName(documentId: String, version: Long, view: DocumentView): String =
    listOfNotNull("Documento ${PersonLabels.shortId(documentId)} · versión $version", caseCode(documentId, view)).joinToString(" · ")

/** For example "v2 · 3f2a9c1b…". */
fun shortVersionName(documentId: String, version: Long, view: DocumentView): String =
    "v$version · ${PersonLabels.shortId(documentId)}"

/** The code of the case that holds [documentId] among the documents shown, or null. */
fun caseCode(documentId: String, view: DocumentView): String? {
    val caseId = view.documents.firstOrNull { it.id == documentId }?.caseId ?: return null
    return (view.cases.firstOrNull { it.id == caseId } ?: view.selectedCase?.takeIf { it.id == caseId })?.code
}
