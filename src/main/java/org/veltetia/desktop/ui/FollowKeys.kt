/*
 * Holds two mutable keys: the previous last item and the last visible one.
 */
package org.veltetia.desktop.ui

/** Claves recordadas para seguir el final de la lista. */
internal class FollowKeys(var previousLast: String) {
    var lastVisible: String? = null
}
