/*
 * Register people and invite their devices: not written yet.
 */
package org.veltetia.core

internal class People(private val c: SessionController) {
    suspend fun refreshPeople(): Unit = TODO("Register people and invite their devices")
    suspend fun registerPerson(displayName: String, kind: String, identityVerified: Boolean, signatureScheme: Int): Unit = TODO("Register people and invite their devices")
    suspend fun dismissRegistration(personId: String): Unit = TODO("Register people and invite their devices")
}
