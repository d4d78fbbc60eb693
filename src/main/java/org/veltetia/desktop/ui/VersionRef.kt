package org.veltetia.desktop.ui

/**
 * Reference to a specific version of a document.
 */
data class VersionRef(val documentId: String, val version: Long)
