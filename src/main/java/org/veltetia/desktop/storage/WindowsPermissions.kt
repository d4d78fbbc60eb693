/*
 * Replaces the discretionary ACL of an existing file or directory with one that grants full access
 * only to its current owner. The ACL is marked protected so the parent's entries are not
 * inherited. ownerAcl builds that single-entry list and is also used by WindowsPrivateCreation,
 * and verifyProtected later checks that the protected flag is set.
 */
package org.veltetia.desktop.storage

import com.sun.jna.platform.win32.AccCtrl
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinNT
import java.nio.file.Path

internal object WindowsPermissions {
    fun restrictToOwner(path: Path, directory: Boolean) {
        // The SID comes from the path's own security descriptor, so access goes to whoever owns
        // the file, who need not be the current user.
        val descriptor = Advapi32Util.getFileSecurityDescriptor(path.toFile(), false)
        val ownerBytes = checkNotNull(descriptor.owner).bytes
        val owner = WinNT.PSID(ownerBytes)
        val acl = ownerAcl(owner, directory)
        // PROTECTED_DACL_SECURITY_INFORMATION cuts inheritance from the parent, and the null
        // owner, group and SACL arguments leave those parts unchanged.
        val security = WinNT.DACL_SECURITY_INFORMATION or WinNT.PROTECTED_DACL_SECURITY_INFORMATION
        val error = Advapi32.INSTANCE.SetNamedSecurityInfo(
            path.toString(),
            AccCtrl.SE_OBJECT_TYPE.SE_FILE_OBJECT,
            security,
            null,
            null,
            acl.pointer,
            null,
        )
        // SetNamedSecurityInfo returns its error code directly instead of setting GetLastError.
        if (error != 0) throw Win32Exception(error)
    }

    fun ownerAcl(owner: WinNT.PSID, directory: Boolean): WinNT.ACL {
        // ACL header plus one ACE whose trailing SidStart field is replaced by the owner SID.
        val size = WinNT.ACL().size() + WinNT.ACCESS_ALLOWED_ACE().size() - Int.SIZE_BYTES + owner.bytes.size
        val acl = WinNT.ACL(size)
        if (!Advapi32.INSTANCE.InitializeAcl(acl, size, WinNT.ACL_REVISION)) {
            throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }
        // For a directory the entry is passed to files and subdirectories created inside it, and a
        // file gets no inheritance flags.
        val inheritance = if (directory) {
            WinNT.OBJECT_INHERIT_ACE.toInt() or WinNT.CONTAINER_INHERIT_ACE.toInt()
        } else {
            0
        }
        val allowed = Advapi32.INSTANCE.AddAccessAllowedAceEx(
            acl,
            WinNT.ACL_REVISION,
            inheritance,
            WinNT.FILE_ALL_ACCESS,
            owner,
        )
        if (!allowed) throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        return acl
    }

    fun verifyProtected(path: Path) {
        val descriptor = Advapi32Util.getFileSecurityDescriptor(path.toFile(), false)
        // Only the SE_DACL_PROTECTED control bit is tested, not the entries in the list.
        check((descriptor.Control.toInt() and WinNT.SE_DACL_PROTECTED) != 0) {
            "La ACL del perfil no puede heredar permisos de otro directorio."
        }
    }
}
