/*
 * Exposes a bound InvitationFlow's switchMode as a no-argument function; another receiver type
 * makes invoke fail on the cast.
 */
package org.veltetia.desktop.ui

import kotlin.jvm.internal.FunctionReferenceImpl

/** Referencia ligada a InvitationFlow.switchMode. */
internal class SwitchModeFunction(receiver: Any) :
    FunctionReferenceImpl(0, receiver, InvitationFlow::class.java, "switchMode", "switchMode()V", 0),
    Function0<Any?> {
    override fun invoke() = (receiver as InvitationFlow).switchMode()
}
