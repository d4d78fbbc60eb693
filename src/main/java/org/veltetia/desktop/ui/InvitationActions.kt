package org.veltetia.desktop.ui

/** Acciones de invitación. */
class InvitationActions(
    val paste: () -> Unit,
    val cancel: () -> Unit,
    val create: (String, ByteArray) -> Unit,
)
