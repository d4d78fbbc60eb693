/*
 * Opens an existing path without following a reparse point and checks, through the handle, that it
 * is a regular file with exactly one hard link and no pending deletion. The handle is opened with
 * zero access rights and full sharing, so it only queries metadata and does not block other
 * openers. It is closed even when a check fails.
 */
package org.veltetia.desktop.storage

import com.sun.jna.Structure
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import java.nio.file.Path
import kotlin.jvm.JvmField

internal object WindowsFileLinks {
    /**
     * Native failures raise Win32Exception, and a failed check raises IllegalStateException.
     */
    fun verifySingleLink(path: Path) {
        // FILE_FLAG_OPEN_REPARSE_POINT makes a symbolic link be inspected itself rather than its
        // target.
        val handle = Kernel32.INSTANCE.CreateFile(
            path.toString(),
            0,
            Kernel32.FILE_SHARE_READ or Kernel32.FILE_SHARE_WRITE or Kernel32.FILE_SHARE_DELETE,
            null,
            Kernel32.OPEN_EXISTING,
            Kernel32.FILE_FLAG_OPEN_REPARSE_POINT,
            null,
        )
        if (handle == WinBase.INVALID_HANDLE_VALUE) {
            throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }
        try {
            val information = FileStandardInfo()
            val succeeded = Kernel32.INSTANCE.GetFileInformationByHandleEx(
                handle,
                WinBase.FileStandardInfo,
                information.pointer,
                WinDef.DWORD(information.size().toLong()),
            )
            if (!succeeded) throw Win32Exception(Kernel32.INSTANCE.GetLastError())
            // The native call filled the memory at pointer, and read() copies it into the Kotlin
            // fields, which would otherwise stay zero.
            information.read()
            check(information.numberOfLinks == 1) { "El perfil no admite enlaces duros." }
            check(information.deletePending == 0.toByte() && information.directory == 0.toByte()) {
                "El perfil requiere archivos regulares disponibles."
            }
        } finally {
            if (!Kernel32.INSTANCE.CloseHandle(handle)) throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }
    }

    /**
     * Field order and types mirror FILE_STANDARD_INFO, with Byte for the one-byte BOOLEAN members,
     * where zero means false.
     */
    @Structure.FieldOrder("allocationSize", "endOfFile", "numberOfLinks", "deletePending", "directory")
    class FileStandardInfo : Structure() {
        @JvmField var allocationSize: Long = 0
        @JvmField var endOfFile: Long = 0
        @JvmField var numberOfLinks: Int = 0
        @JvmField var deletePending: Byte = 0
        @JvmField var directory: Byte = 0
    }
}
