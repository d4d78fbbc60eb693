/*
 * Creates a new file or directory whose security descriptor is applied at creation, so it never
 * exists with inherited permissions. The current process user becomes the owner, and
 * WindowsPermissions.ownerAcl supplies the owner-only DACL. The descriptor is marked
 * DACL-protected before CreateDirectory or CreateFile receives it. An existing path raises
 * FileAlreadyExistsException instead of being opened or overwritten.
 */
package org.veltetia.desktop.storage

import com.sun.jna.Native
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import java.lang.ref.Reference
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Path

internal object WindowsPrivateCreation {
    fun create(path: Path, directory: Boolean) {
        val owner = currentOwner()
        val acl = WindowsPermissions.ownerAcl(owner, directory)
        // Absolute descriptor: 8-byte header followed by owner, group, SACL and DACL pointers.
        val descriptor = WinNT.SECURITY_DESCRIPTOR(8 + 4 * Native.POINTER_SIZE)
        checkNative(Advapi32.INSTANCE.InitializeSecurityDescriptor(
            descriptor,
            WinNT.SECURITY_DESCRIPTOR_REVISION,
        ))
        checkNative(Advapi32.INSTANCE.SetSecurityDescriptorOwner(descriptor, owner, false))
        // true marks the DACL as present, so the owner-only list applies, and false keeps it from
        // being treated as defaulted.
        checkNative(Advapi32.INSTANCE.SetSecurityDescriptorDacl(descriptor, true, acl, false))
        // Passing SE_DACL_PROTECTED as both mask and value sets only that bit, which blocks
        // inheritable entries from the parent.
        checkNative(Advapi32.INSTANCE.SetSecurityDescriptorControl(
            descriptor,
            WinNT.SE_DACL_PROTECTED.toShort(),
            WinNT.SE_DACL_PROTECTED.toShort(),
        ))
        val attributes = WinBase.SECURITY_ATTRIBUTES().apply {
            lpSecurityDescriptor = descriptor.pointer
            bInheritHandle = false
        }
        try {
            if (directory) {
                if (!Kernel32.INSTANCE.CreateDirectory(path.toString(), attributes)) {
                    creationFailed(path)
                }
            } else {
                // CREATE_NEW fails rather than truncating an existing file, and the handle is
                // closed at once because only creation matters here.
                val handle = Kernel32.INSTANCE.CreateFile(
                    path.toString(),
                    WinNT.GENERIC_WRITE,
                    0,
                    attributes,
                    WinNT.CREATE_NEW,
                    WinNT.FILE_ATTRIBUTE_NORMAL,
                    null,
                )
                if (handle == WinBase.INVALID_HANDLE_VALUE) creationFailed(path)
                checkNative(Kernel32.INSTANCE.CloseHandle(handle))
            }
        } finally {
            // The descriptor holds raw pointers into the native memory of owner and acl, so all
            // three objects are kept reachable until the native call has returned.
            Reference.reachabilityFence(owner)
            Reference.reachabilityFence(acl)
            Reference.reachabilityFence(descriptor)
        }
    }

    /**
     * Opens this process's token for query only, takes its user SID, and closes the token even
     * when the lookup throws.
     */
    private fun currentOwner(): WinNT.PSID {
        val token = WinNT.HANDLEByReference()
        checkNative(Advapi32.INSTANCE.OpenProcessToken(
            Kernel32.INSTANCE.GetCurrentProcess(),
            WinNT.TOKEN_QUERY,
            token,
        ))
        return try {
            val account = Advapi32Util.getTokenAccount(token.value)
            WinNT.PSID(account.sid)
        } finally {
            checkNative(Kernel32.INSTANCE.CloseHandle(token.value))
        }
    }

    /**
     * Must run directly after the failed call, while GetLastError still holds its code.
     */
    private fun creationFailed(path: Path): Nothing = when (val code = Kernel32.INSTANCE.GetLastError()) {
        WinError.ERROR_FILE_EXISTS, WinError.ERROR_ALREADY_EXISTS -> throw FileAlreadyExistsException(path.toString())
        else -> throw Win32Exception(code)
    }

    private fun checkNative(success: Boolean) {
        if (!success) throw Win32Exception(Kernel32.INSTANCE.GetLastError())
    }
}
