/*
 * Reads and writes the two files behind a backup: a fixed 162-byte backup and a separate
 * hex-encoded 32-byte secret. Reading limits each file's size, decodes the secret and hands both
 * arrays to a BackupInputs that the caller must close. Writing encodes the secret and creates both
 * files new. Intermediate buffers are zero-filled on every path, including failures.
 */
package org.veltetia.desktop

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption

object DesktopBackupFiles {
    fun read(backup: Path, secret: Path): BackupInputs {
        val encodedBackup = boundedRead(backup, 162)
        try {
            require(encodedBackup.size == 162) {
                "El respaldo SDBK debe tener 162 bytes."
            }
            val encodedSecret = boundedRead(secret, 66)
            val decodedSecret = try {
                BackupSecret.decode(encodedSecret)
            } finally {
                encodedSecret.fill(0)
            }
            return BackupInputs(encodedBackup, decodedSecret)
        } catch (failure: Throwable) {
            encodedBackup.fill(0)
            throw failure
        }
    }

    fun write(backupPath: Path, secretPath: Path, backup: ByteArray, secret: ByteArray) {
        // Comparing normalized absolute paths rejects choosing the same file for both outputs.
        require(backupPath.toAbsolutePath().normalize() != secretPath.toAbsolutePath().normalize())
        require(backup.size == 162 && secret.size == 32)
        val encodedSecret = BackupSecret.encode(secret)
        try {
            // The backup is written before the secret, so if the secret write throws, the backup
            // file already written stays in place.
            DesktopFiles.writeNew(backupPath, backup)
            DesktopFiles.writeNew(secretPath, encodedSecret)
        } finally {
            encodedSecret.fill(0)
        }
    }

    private fun boundedRead(path: Path, maximum: Int): ByteArray {
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            "Seleccione un archivo regular."
        }
        FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
            val size = channel.size()
            require(size in 1L..maximum.toLong()) { "Archivo de respaldo o secreto inválido." }
            val bytes = ByteArray(channel.size().toInt())
            var completed = false
            try {
                val buffer = ByteBuffer.wrap(bytes)
                while (buffer.hasRemaining()) {
                    check(channel.read(buffer) > 0)
                }
                // A further read must hit end of file, so a file that grew after size() was taken
                // is rejected.
                check(channel.read(ByteBuffer.allocate(1)) == -1)
                completed = true
                return bytes
            } finally {
                if (!completed) {
                    bytes.fill(0)
                }
            }
        }
    }
}
