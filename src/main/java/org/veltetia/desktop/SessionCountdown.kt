/*
 * Turns an expiry time and the current time, both in seconds, into the seconds left, a status
 * label and an ending-soon flag; label and endingSoon both go through remaining, so being signed
 * out or having no expiry gives no countdown.
 */
package org.veltetia.desktop

internal object SessionCountdown {
    const val WARNING_SECONDS = 60L

    fun remaining(authenticated: Boolean, expiresAt: Long?, nowSeconds: Long): Long? {
        if (!authenticated || expiresAt == null) return null
        return (expiresAt - nowSeconds).coerceAtLeast(0L)
    }

    fun label(authenticated: Boolean, expiresAt: Long?, nowSeconds: Long): String {
        val left = remaining(authenticated, expiresAt, nowSeconds) ?: return "Sin sesión"
        if (left == 0L) return "Sesión vencida"
        val minutes = left / 60
        val seconds = left % 60
        // For example, 125 seconds left gives 2 and 5, shown as "Sesión 02:05".
        return "Sesión %02d:%02d".format(minutes, seconds)
    }

    fun endingSoon(authenticated: Boolean, expiresAt: Long?, nowSeconds: Long): Boolean =
        remaining(authenticated, expiresAt, nowSeconds)?.let { it in 1..WARNING_SECONDS } ?: false
}
