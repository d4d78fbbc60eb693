/*
 * Callback told of each WriteStage that a write reaches.
 */
package org.veltetia.desktop.storage

fun interface WriteObserver {
    fun reached(stage: WriteStage)
}
