/*
 * Bundles one StatusTone each for the verified, pending and alarm states.
 */
package org.veltetia.desktop.ui

import androidx.compose.runtime.Immutable

@Immutable
data class StatusColors(
    val verified: StatusTone,
    val pending: StatusTone,
    val alarm: StatusTone,
)
