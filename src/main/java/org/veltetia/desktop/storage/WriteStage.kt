/*
 * Named checkpoints of a file write, passed to WriteObserver.reached.
 */
package org.veltetia.desktop.storage

enum class WriteStage {
    TEMPORARY_CREATED,
    FILE_FLUSHED,
    BEFORE_REPLACE,
    AFTER_REPLACE,
}
