package org.veltetia.desktop.ui

import org.veltetia.core.UrlConnectionTransport
import org.veltetia.desktop.InvitationIntake
import org.veltetia.desktop.InvitationStage

/** Comprueba la invitación y devuelve la etapa resultante. */
internal fun checkInvitation(checking: InvitationStage.Checking): InvitationStage =
    InvitationIntake.check(checking, UrlConnectionTransport(), InvitationIntake.hostName())
