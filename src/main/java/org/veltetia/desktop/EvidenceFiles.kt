/*
 * Picks evidence destinations through native dialogs on the Swing event dispatch thread, then
 * writes evidence either as an envelope plus signature sidecar or as a whole package directory.
 * Both writers repeat their validation before writing. Callers can pre-check to show a message,
 * but the write itself still refuses occupied paths. Pair writes create the two files one after
 * another and remove the first if the second fails. Package writes fill a randomly named hidden
 * sibling directory and publish it with one atomic move. Every path is made absolute and
 * normalized first, so different spellings of one location compare equal.
 */
package org.veltetia.desktop

import java.awt.FileDialog
import java.awt.Frame
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import org.veltetia.core.ClientProblem
import org.veltetia.core.Encoding
import org.veltetia.desktop.storage.PrivateFiles

/**
 * Names an evidence-package entry may have: one flat file name of letters, digits, dots, dashes
 * and underscores, starting with a letter or digit.
 */
val EVIDENCE_NAME = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,127}")

/**
 * Desktop-only native evidence file access. The envelope and signature
 * sidecar are ONE evidence event: neither may replace an existing file, and
 * the destination pair must be validated before any byte is written so a
 * refused choice never leaves an orphan half.
 */
internal object EvidenceFiles {
    fun chooseSave(title: String, suggestion: String? = null): Path? {
        // The dialog must be built and shown on the event dispatch thread; check throws
        // IllegalStateException otherwise.
        check(SwingUtilities.isEventDispatchThread())
        val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE)
        try {
            suggestion?.let { dialog.file = it }
            dialog.isVisible = true
            // A cancelled dialog leaves directory or file null, so the result is null, and finally
            // still disposes the dialog.
            val directory = dialog.directory ?: return null
            val file = dialog.file ?: return null
            return Path.of(directory, file).toAbsolutePath().normalize()
        } finally {
            dialog.dispose()
        }
    }

    /**
     * For example, envelope "caso.json" gets the sibling "caso.json.sig.json" in the same folder.
     */
    fun sidecarPath(envelope: Path): Path =
        envelope.resolveSibling(envelope.fileName.toString() + SIDECAR_SUFFIX)

    /**
     * Validates a destination pair before anything is written: distinct paths,
     * neither occupied. Null when free, otherwise the reason to show.
     */
    fun pairProblem(first: Path, second: Path): String? {
        // Normalizing lets "out/../a.json" and "a.json" count as the same target, so both halves
        // cannot overwrite each other.
        val normFirst = first.toAbsolutePath().normalize()
        val normSecond = second.toAbsolutePath().normalize()
        return when {
            normFirst == normSecond -> "Elija dos archivos distintos."
            // With NOFOLLOW_LINKS a symbolic link counts as occupied even when its target is
            // missing, because the link itself exists.
            Files.exists(normFirst, LinkOption.NOFOLLOW_LINKS) ||
                Files.exists(normSecond, LinkOption.NOFOLLOW_LINKS) ->
                "Ya existe un archivo con ese nombre. Elija otro."
            else -> null
        }
    }

    /**
     * Writes the pair or throws [ClientProblem]; writes nothing when the pair
     * is invalid. If the second write fails after the first succeeded, the
     * first is removed so the disk never keeps orphan evidence.
     */
    fun writePair(first: Path, second: Path, firstBytes: ByteArray, secondBytes: ByteArray) {
        // The check is repeated here because the disk can change between the user's choice and the
        // write.
        pairProblem(first, second)?.let { throw ClientProblem(it) }
        val normFirst = first.toAbsolutePath().normalize()
        val normSecond = second.toAbsolutePath().normalize()
        DesktopFiles.writeNew(normFirst, firstBytes)
        try {
            DesktopFiles.writeNew(normSecond, secondBytes)
        } catch (error: Throwable) {
            // The rollback removes the first half and then rethrows the original error, so the
            // caller sees why the second write failed.
            Files.deleteIfExists(normFirst)
            throw error
        }
    }

    /** Folder chooser for the evidence-package directory. */
    fun chooseDirectory(title: String): Path? {
        check(SwingUtilities.isEventDispatchThread())
        val chooser = JFileChooser().apply {
            dialogTitle = title
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }
        // Cancel or close of the chooser returns null, just as chooseSave does.
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
        return chooser.selectedFile.toPath().toAbsolutePath().normalize()
    }

    /**
     * Relative-name discipline for package entries: a name matching
     * [EVIDENCE_NAME] without "..", so a malformed catalog cannot touch
     * arbitrary paths.
     */
    fun validEntryName(name: String): Boolean =
        name.matches(EVIDENCE_NAME) && !name.contains("..")

    /**
     * The disk's half of the target-directory contract, validated before
     * anything is staged; null when the target can host a new package,
     * otherwise the reason to show.
     */
    fun directoryProblem(target: Path): String? {
        val normTarget = target.toAbsolutePath().normalize()
        val parent = normTarget.parent
        return when {
            // A root target has no parent and is refused here, as is a parent that is not a
            // directory.
            parent == null || !Files.isDirectory(parent) -> "La carpeta elegida no existe."
            Files.exists(normTarget, LinkOption.NOFOLLOW_LINKS) ->
                "Ya existe ${normTarget.fileName} en esa carpeta. Elija otra."
            else -> null
        }
    }

    /**
     * Materializes the package to one new directory or fails whole: entries
     * are staged in a hidden sibling directory and published with an atomic
     * rename, so a failure never leaves a half-written package at the target
     * path.
     */
    fun writeDirectory(target: Path, files: Map<String, ByteArray>) {
        val normTarget = target.toAbsolutePath().normalize()
        // An empty map is refused before any directory is created.
        if (files.isEmpty()) throw ClientProblem("El paquete de evidencia está vacío.")
        // One invalid name rejects the whole package before staging starts.
        files.keys.firstOrNull { !validEntryName(it) }?.let {
            throw ClientProblem("El paquete contiene un nombre de archivo inválido.")
        }
        directoryProblem(normTarget)?.let { throw ClientProblem(it) }
        // The random suffix keeps two writes to the same target from sharing a staging directory;
        // for target "paquete" it stages as ".paquete.partial-" plus the hex.
        val stageSuffix = ByteArray(8).also { SecureRandom().nextBytes(it) }
        val staging = normTarget.resolveSibling(".${normTarget.fileName}.partial-${Encoding.hex(stageSuffix)}")
        PrivateFiles.createDirectory(staging)
        try {
            files.forEach { (name, bytes) -> DesktopFiles.writeNew(staging.resolve(name), bytes) }
            // The target may have appeared while files were written: still must not replace it.
            if (Files.exists(normTarget, LinkOption.NOFOLLOW_LINKS)) {
                throw ClientProblem("Ya existe ${normTarget.fileName} en esa carpeta. Elija otra.")
            }
            // The staging directory is a sibling of the target, so this is a rename within one
            // folder. If the filesystem refuses an atomic move, the exception also reaches the
            // cleanup below.
            Files.move(staging, normTarget, StandardCopyOption.ATOMIC_MOVE)
        } catch (error: Throwable) {
            deleteStaging(staging)
            throw error
        }
    }

    private fun deleteStaging(staging: Path) {
        // Returns early when staging was never created or was already moved to the target.
        if (!Files.exists(staging, LinkOption.NOFOLLOW_LINKS)) return
        // Staging holds only flat files, so a single-level listing suffices.
        Files.list(staging).use { files -> files.forEach { Files.deleteIfExists(it) } }
        // The directory is removed only after its entries, since deleting a non-empty directory
        // fails.
        Files.deleteIfExists(staging)
    }

    const val SIDECAR_SUFFIX = ".sig.json"
}
