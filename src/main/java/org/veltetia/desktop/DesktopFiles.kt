/*
 * Wraps Swing file choosers for picking input and output paths, and does the raw file I/O for
 * documents. Both choosers must run on the event dispatch thread and return null when the dialog
 * is cancelled. read reads a regular file in full, passes the bytes through FileContent.validate,
 * and returns them with the name and mime it reports. writeNew creates a new private file and
 * removes it again if writing fails.
 */
package org.veltetia.desktop

import java.io.File
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import org.veltetia.core.FileContent
import org.veltetia.desktop.storage.PrivateFiles

object DesktopFiles {
    fun chooseInput(title: String = "Seleccionar archivo para cifrar"): Path? {
        // Calling from any thread other than the event dispatch thread throws
        // IllegalStateException.
        check(SwingUtilities.isEventDispatchThread())
        val chooser = JFileChooser().apply {
            dialogTitle = title
            fileSelectionMode = JFileChooser.FILES_ONLY
        }
        return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            chooser.selectedFile.toPath()
        } else {
            null
        }
    }

    fun chooseOutput(
        name: String,
        title: String = "Exportar copia descifrada a un archivo nuevo",
    ): Path? {
        check(SwingUtilities.isEventDispatchThread())
        val chooser = JFileChooser().apply {
            dialogTitle = title
            // Preselects the suggested file name in the save dialog.
            selectedFile = File(name)
        }
        return if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
            chooser.selectedFile.toPath()
        } else {
            null
        }
    }

    internal fun read(path: Path): SelectedDesktopFile {
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            "Seleccione un archivo regular."
        }
        FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
            val size = channel.size()
            // Empty files are allowed here, unlike backup reads, and the upper bound keeps
            // size.toInt() in range.
            require(size in 0L..16777200L) {
                "Archivo demasiado grande."
            }
            val bytes = ByteArray(size.toInt())
            var completed = false
            try {
                val buffer = ByteBuffer.wrap(bytes)
                while (buffer.hasRemaining()) {
                    check(channel.read(buffer) > 0) { "El archivo cambió durante la lectura." }
                }
                check(channel.read(ByteBuffer.allocate(1)) == -1) {
                    "El archivo creció durante la lectura."
                }
                // Validation runs before completed is set, so a rejected file still has its bytes
                // zeroed.
                val content = FileContent.validate(path.fileName.toString(), bytes)
                completed = true
                return SelectedDesktopFile(content.name, content.mime, bytes)
            } finally {
                if (!completed) {
                    bytes.fill(0)
                }
            }
        }
    }

    fun writeNew(path: Path, bytes: ByteArray) {
        var created = false
        try {
            // created becomes true only once the channel opens, so a failed creation never deletes
            // a file that already existed at the path.
            PrivateFiles.createNewFile(path.toAbsolutePath()).use { channel ->
                created = true
                PrivateFiles.verify(path.toAbsolutePath())
                val buffer = ByteBuffer.wrap(bytes)
                while (buffer.hasRemaining()) {
                    check(channel.write(buffer) > 0) { "No se completó la exportación." }
                }
                // Forces both content and metadata to storage before the channel closes.
                channel.force(true)
            }
        } catch (failure: Throwable) {
            if (created) {
                Files.deleteIfExists(path)
            }
            throw failure
        }
    }
}
