package org.veltetia.desktop.ui

/** The session data the shell header shows. */
data class SessionHeader(
  val person: String,
  val device: String,
  val deviceActive: Boolean?,
  val deviceState: String?,
  val secondsLeft: Long?,
  val authenticated: Boolean,
)
