/*
 * Pairs an active flag with an expiry callback; data-class equality compares the lambda by
 * reference.
 */
package org.veltetia.desktop.ui

data class RefreshSession(
    val active: Boolean,
    val expired: () -> Unit
)
