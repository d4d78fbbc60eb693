/*
 * Tracks whether a session has ended by remembering the leases seen in responses. An
 * unauthenticated response arriving once the last lease has passed marks the session as expired,
 * and only an authenticated response carrying a different lease clears it.
 */
package org.veltetia.desktop.ui

/**
 * Decides when the app should drop to the login screen after the session
 * ends. Each session is identified by its lease, the time in seconds at
 * which it expires.
 */
class SessionExpiry {
  var expired: Boolean = false
    private set
  // The lease of the ended session, and of the last live session observed.
  private var expiredLease: Long? = null
  private var lastLease: Long? = null

  fun expire(lease: Long?) {
    expired = true
    expiredLease = lease
  }

  /**
   * True when the UI should return to the login screen. [authenticated] is
   * the response's verdict; [lease] is the response's lease, null while
   * logged out.
   */
  fun observe(authenticated: Boolean, lease: Long?, nowSeconds: Long): Boolean {
    if (authenticated && lease != null) {
      // A response of another session than the ended one clears the verdict.
      if (expired && lease != expiredLease) {
        expired = false
        expiredLease = null
      }
      lastLease = lease
      return expired
    }
    // Not authenticated: expired only if the last observed lease has run out.
    val last = lastLease
    lastLease = null
    // With a last lease of 1000, a logged-out response at 1000 expires with lease 1000. A later
    // authenticated response with lease 1000 still returns true, and one with 2000 clears the
    // verdict.
    if (!expired && last != null && nowSeconds >= last) expire(last)
    return expired
  }
}
