/*
 * Documents: sign, encrypt and publish, open in direct mode: not written yet.
 */
package org.veltetia.core

internal class Documents(private val c: SessionController) {
    /** Loads the documents of the selected case into the document view. */
    suspend fun loadList(caseId: String): Unit = TODO("Documents: sign, encrypt and publish, open in direct mode")
    suspend fun openDocument(document: DocumentItem): Unit = TODO("Documents: sign, encrypt and publish, open in direct mode")
    suspend fun uploadFile(fileName: String, mimeClaim: String, content: ByteArray, recipients: Map<String, String>, replacesDocumentId: String?, confirmedSharingMode: String?): Unit = TODO("Documents: sign, encrypt and publish, open in direct mode")
    suspend fun retryUpload(): Unit = TODO("Documents: sign, encrypt and publish, open in direct mode")
    suspend fun exportOpenedFile(write: (name: String, mime: String, bytes: ByteArray) -> Unit): Unit = TODO("Documents: sign, encrypt and publish, open in direct mode")
    suspend fun clearOpenedFile(): Unit = TODO("Documents: sign, encrypt and publish, open in direct mode")
    suspend fun inspectSignature(documentId: String, version: Long): Unit = TODO("Documents: sign, encrypt and publish, open in direct mode")
    suspend fun exportSignature(name: String, write: (envelope: ByteArray, signature: ByteArray) -> Unit): Unit = TODO("Documents: sign, encrypt and publish, open in direct mode")
    suspend fun clearSignature(): Unit = TODO("Documents: sign, encrypt and publish, open in direct mode")
}
