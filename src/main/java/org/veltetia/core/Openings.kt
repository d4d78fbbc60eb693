/*
 * Joint openings and rotation: not written yet.
 */
package org.veltetia.core

internal class Openings(private val c: SessionController) {
    suspend fun requestAccess(documentId: String, version: Long): Unit = TODO("Joint openings and rotation")
    suspend fun requestRotation(documentId: String, version: Long): Unit = TODO("Joint openings and rotation")
    suspend fun listAccessRequests(): Unit = TODO("Joint openings and rotation")
    suspend fun refreshAccess(): Unit = TODO("Joint openings and rotation")
    suspend fun inspectRequest(requestId: String): Unit = TODO("Joint openings and rotation")
    suspend fun contribute(requesterDeviceId: String, requestId: String): Unit = TODO("Joint openings and rotation")
    suspend fun declineRequest(requestId: String): Unit = TODO("Joint openings and rotation")
    suspend fun cancelAccess(): Unit = TODO("Joint openings and rotation")
    suspend fun openReconstructed(): Unit = TODO("Joint openings and rotation")
    suspend fun publishOpenedRotation(recipients: Map<String, String>, confirmedSharingMode: String?): Unit = TODO("Joint openings and rotation")
    suspend fun pollAccessRequests(): Unit = TODO("Joint openings and rotation")
}
