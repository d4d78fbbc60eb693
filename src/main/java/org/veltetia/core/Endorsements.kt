/*
 * Signatures section: not written yet.
 */
package org.veltetia.core

internal class Endorsements(private val c: SessionController) {
    suspend fun confirmSignature(): Unit = TODO("Signatures section")
    suspend fun resendEndorsements(): Unit = TODO("Signatures section")
    suspend fun pollEndorsements(documentId: String, version: Long): Unit = TODO("Signatures section")
    suspend fun refreshEndorsements(documentId: String, version: Long): Unit = TODO("Signatures section")
    suspend fun exportEvidence(write: (files: Map<String, ByteArray>) -> Unit): Unit = TODO("Signatures section")
    suspend fun retryPending(): Unit = TODO("Signatures section")
}
