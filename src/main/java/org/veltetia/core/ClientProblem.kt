/*
 * The failures that the client reports: ClientProblem carries a message meant for the person at
 * the screen, HttpFailure an office answer outside 2xx, and SessionExpiredException a session
 * lease that has ended.
 */
package org.veltetia.core

/** A refusal whose message the UI shows as it is. */
class ClientProblem(message: String) : Exception(message)

/** The office answered with [status]; 401 means the session is gone. */
class HttpFailure(val status: Int, message: String) : Exception(message)

/** The session lease ended before the call; a new login is needed. */
class SessionExpiredException(message: String = "La sesión ha vencido.") : Exception(message)
