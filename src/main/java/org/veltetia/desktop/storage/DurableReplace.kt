/*
 * Moves a finished temporary file over its target in the same directory so that the replacement
 * survives a crash, with one method per operating system. Windows uses `MoveFileEx` with the
 * replace-existing and write-through flags. Linux does an atomic move and then forces the parent
 * directory so the rename itself reaches disk. Any other platform fails.
 */
package org.veltetia.desktop.storage

import com.sun.jna.Platform
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinDef
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

object DurableReplace {
    /**
     * These are the Win32 `MoveFileEx` flag values, and together they make 0x9.
     */
    private const val MOVEFILE_REPLACE_EXISTING = 0x1
    private const val MOVEFILE_WRITE_THROUGH = 0x8

    fun replace(temporary: Path, target: Path) {
        // A shared parent keeps the rename inside one directory, and only that one directory has
        // to be flushed.
        require(temporary.parent == target.parent)
        when {
            Platform.isWindows() -> {
                val flags = MOVEFILE_REPLACE_EXISTING or MOVEFILE_WRITE_THROUGH
                if (!Kernel32.INSTANCE.MoveFileEx(temporary.toString(), target.toString(), WinDef.DWORD(flags.toLong()))) {
                    // `GetLastError` is read straight after the failed call, before any other call
                    // can overwrite it.
                    throw Win32Exception(Kernel32.INSTANCE.GetLastError())
                }
            }
            Platform.isLinux() -> {
                val parent = target.parent
                // The directory is opened before the move so that `force` on it covers the new
                // entry.
                FileChannel.open(parent, StandardOpenOption.READ).use { directory ->
                    Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                    directory.force(true)
                }
            }
            else -> error("La custodia de escritorio requiere Windows o Linux.")
        }
    }
}
