/*
 * Holds the three Compose colours for one status: content, container and onContainer.
 */
package org.veltetia.desktop.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class StatusTone(
    val content: Color,
    val container: Color,
    val onContainer: Color,
)
