package org.veltetia.desktop

import org.veltetia.core.Invitation

/** Progression of the invited workstation's setup UI. */
sealed interface InvitationStage {
    /** Invitation entry: the paste box, or the reason the last one was unusable. */
    data class Entry(val text: String = "", val error: String? = null) : InvitationStage

    /** Pinning in progress for a decoded, not yet trusted invitation. */
    data class Checking(val text: String, val invitation: Invitation) : InvitationStage

    /** The office root is pinned and a device id drawn; waiting for the person to confirm. */
    class Ready(
        val invitation: Invitation,
        val rootDer: ByteArray,
        val deviceName: String,
        val deviceId: String,
    ) : InvitationStage
}
