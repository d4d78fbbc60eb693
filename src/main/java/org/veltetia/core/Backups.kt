/*
 * Receiving-key backup and signing-key export: not written yet.
 */
package org.veltetia.core

internal class Backups(private val c: SessionController) {
    suspend fun createReceivingBackup(write: (backup: ByteArray, secret: ByteArray) -> Unit): Unit = TODO("Receiving-key backup and signing-key export")
    suspend fun verifyReceivingBackup(backup: ByteArray, secret: ByteArray, independentCustody: Boolean): Unit = TODO("Receiving-key backup and signing-key export")
    suspend fun exportSigningKeys(password: ByteArray, write: (encryptedPrivatePem: ByteArray, publicPem: ByteArray) -> Unit): Unit = TODO("Receiving-key backup and signing-key export")
}
