/*
 * Pairs an index with an integer width, and data-class equality compares both fields.
 */
package org.veltetia.desktop.ui

data class StripCell(
    val index: Int,
    val width: Int,
)
