/*
 * Creates and checks profile files and directories so that only the current user can reach them,
 * using permission bits on POSIX stores and ACL helpers on Windows. prepareDirectory walks the
 * path from the root, creating missing parts and rejecting links, then passes the final directory
 * to restrict and verify. verify repeats the checks callers rely on: no symbolic link or reparse
 * point, the right file kind, ownership by the user named in user.name, exact owner-only access
 * and a single hard link for files. Failed checks throw IllegalStateException with a Spanish
 * message.
 */
package org.veltetia.desktop.storage

import com.sun.jna.Platform
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Win32Exception
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.attribute.UserPrincipal

/**
 * Windows attribute bit tested in rejectLinks; when it is set, the path is a reparse point, such
 * as a junction, and is refused.
 */
private const val FILE_ATTRIBUTE_REPARSE_POINT = 0x00000400

object PrivateFiles {
    /**
     * Owner read and write only; verify demands exactly this set for files, so any extra or
     * missing bit fails.
     */
    private val fileMode = PosixFilePermissions.fromString("rw-------")
    private val directoryMode = PosixFilePermissions.fromString("rwx------")

    /**
     * Components are resolved one at a time, so /a/b/c checks /a, then /a/b, then /a/b/c. An
     * existing component that is a link or not a directory stops the walk before anything below it
     * is created.
     */
    fun prepareDirectory(path: Path) {
        // A relative path has no root to start the walk from, so it is refused.
        require(path.isAbsolute)
        var current = path.root
        path.forEach {
            current = current.resolve(it)
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                rejectLinks(current)
                check(Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS)) { "Ruta de perfil inválida." }
            } else createDirectory(current)
        }
        // Ownership, permissions and kind are enforced on the last directory only; existing
        // ancestors keep their own owner and mode.
        requireOwner(path)
        restrict(path, directory = true)
        verify(path, directory = true)
    }

    fun createDirectory(path: Path) {
        // A POSIX store gets the directory created with owner-only bits at once and returns
        // without verify; prepareDirectory checks it afterwards.
        val fixedPermissions = Files.getFileStore(path.parent).supportsFileAttributeView("posix")
        if (fixedPermissions) {
            Files.createDirectory(path, PosixFilePermissions.asFileAttribute(directoryMode))
            return
        }
        check(Platform.isWindows()) { "El sistema de archivos no admite custodia privada." }
        WindowsPrivateCreation.create(path, directory = true)
        verify(path, directory = true)
    }

    /**
     * On Windows the file is created and verified first, then opened for writing without
     * CREATE_NEW because it now exists. Elsewhere, CREATE_NEW makes the open fail if the path
     * already exists.
     */
    fun createNewFile(path: Path): FileChannel {
        if (Platform.isWindows()) {
            WindowsPrivateCreation.create(path, directory = false)
            verify(path)
            return FileChannel.open(
                path,
                setOf(StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS),
            )
        }
        return FileChannel.open(
            path,
            setOf(
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS,
            ),
            *newFileAttributes(path),
        )
    }

    /**
     * Ownership is confirmed before any change. POSIX stores get the fixed mode; other stores must
     * expose an ACL view and be on Windows.
     */
    fun restrict(path: Path, directory: Boolean) {
        requireOwner(path)
        val posix = Files.getFileAttributeView(path, PosixFileAttributeView::class.java, LinkOption.NOFOLLOW_LINKS)
        if (posix != null) {
            posix.setPermissions(if (directory) directoryMode else fileMode)
            return
        }
        Files.getFileAttributeView(path, AclFileAttributeView::class.java, LinkOption.NOFOLLOW_LINKS)
            ?: error("El sistema de archivos no admite permisos privados.")
        check(Platform.isWindows()) { "El sistema de archivos no admite custodia privada." }
        WindowsPermissions.restrictToOwner(path, directory)
    }

    /**
     * Links are rejected before any attribute is read. The nlink test catches a file reachable
     * under a second name even when its mode is correct.
     */
    fun verify(path: Path, directory: Boolean = false) {
        rejectLinks(path)
        check(if (directory) Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
        else Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
        ) { "El perfil requiere archivos regulares." }
        requireOwner(path)
        val posix = Files.getFileAttributeView(path, PosixFileAttributeView::class.java, LinkOption.NOFOLLOW_LINKS)
        if (posix != null) {
            val expected = if (directory) directoryMode else fileMode
            check(posix.readAttributes().permissions() == expected) { "Permisos de perfil inseguros." }
            if (!directory) {
                val links = Files.getAttribute(path, "unix:nlink", LinkOption.NOFOLLOW_LINKS) as Number
                check(links.toInt() == 1) { "El perfil no admite enlaces duros." }
            }
            return
        }
        val acl = Files.getFileAttributeView(path, AclFileAttributeView::class.java, LinkOption.NOFOLLOW_LINKS)
            ?: throw UnsafeProfileException("No se pueden verificar los permisos del perfil.")
        check(Platform.isWindows()) { "Sistema de permisos no compatible." }
        WindowsPermissions.verifyProtected(path)
        val owner = currentUser(path)
        // This check is needed because all() returns true for an empty list, which would otherwise
        // pass an ACL with no entries.
        check(acl.acl.isNotEmpty()) { "ACL de perfil vacía." }
        check(acl.acl.all { it.type() == AclEntryType.ALLOW && it.principal() == owner }) {
            "El perfil concede acceso a otra identidad del sistema."
        }
        if (!directory) WindowsFileLinks.verifySingleLink(path)
    }

    /**
     * Returns the owner-only attribute only when the parent store supports POSIX; otherwise it
     * returns no attributes.
     */
    fun newFileAttributes(path: Path): Array<FileAttribute<*>> =
        if (Files.getFileStore(path.parent).supportsFileAttributeView("posix")) {
            arrayOf(PosixFilePermissions.asFileAttribute(fileMode))
        } else {
            emptyArray()
        }

    /**
     * The principal is looked up from the user.name property on every call, so ownership is always
     * compared against that name.
     */
    private fun currentUser(path: Path): UserPrincipal =
        path.fileSystem.userPrincipalLookupService.lookupPrincipalByName(System.getProperty("user.name"))

    private fun requireOwner(path: Path) {
        rejectLinks(path)
        val owner = Files.getOwner(path, LinkOption.NOFOLLOW_LINKS)
        check(owner == currentUser(path)) { "El perfil pertenece a otra identidad del sistema." }
    }

    private fun rejectLinks(path: Path) {
        check(!Files.isSymbolicLink(path)) { "El perfil no admite enlaces simbólicos." }
        if (Platform.isWindows()) {
            // GetFileAttributes returns -1 when the path cannot be queried; that error is raised
            // instead of being read as an all-bits-set mask.
            val attributes = Kernel32.INSTANCE.GetFileAttributes(path.toString())
            if (attributes == -1) throw Win32Exception(Kernel32.INSTANCE.GetLastError())
            check(attributes and FILE_ATTRIBUTE_REPARSE_POINT == 0) {
                "El perfil no admite puntos de reanálisis de Windows."
            }
        }
    }
}
