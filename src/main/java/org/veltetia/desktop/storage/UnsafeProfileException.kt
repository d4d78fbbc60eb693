/*
 * Exception for failed profile safety checks, carrying the caller's message, such as in verify.
 */
package org.veltetia.desktop.storage

class UnsafeProfileException(message: String) : IllegalStateException(message)
