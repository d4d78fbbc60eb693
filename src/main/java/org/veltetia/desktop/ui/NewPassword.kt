package org.veltetia.desktop.ui

/**
 * One read of the new-password fields: the password bytes in [value], or the error to show in
 * [error].
 */
internal class NewPassword(val value: ByteArray?, val error: String?)
