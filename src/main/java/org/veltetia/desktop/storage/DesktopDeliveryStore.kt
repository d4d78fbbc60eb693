/*
 * Keeps each delivery record as a private file named by its item id in one directory, written
 * whole or not at all. put writes a randomly named temporary file, forces it to disk, replaces the
 * target with it and reads it back. read checks permissions and exact length. Both methods lock
 * the same instance, so a put is never interleaved with another call on this object.
 */
package org.veltetia.desktop.storage

import com.sun.jna.Platform
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.UUID
import org.veltetia.core.DurableDeliveryStore

class DesktopDeliveryStore(
    private val directory: Path,
    private val quotaBytes: Long = 536_870_912L,
) : DurableDeliveryStore {
    @Synchronized
    override fun put(itemId: String, record: ByteArray) {
        require(record.size in 1..MAX_RECORD_BYTES) { "Registro de entrega demasiado grande." }
        val target = path(itemId)
        PrivateFiles.prepareDirectory(directory)
        // Flush the parent so the delivery directory entry itself is durable.
        if (Platform.isLinux()) FileChannel.open(directory.parent, StandardOpenOption.READ).use { it.force(true) }
        val previous = read(itemId)
        // A missing record passes, and identical bytes make put a harmless repeat; different bytes
        // fail, so records are write-once.
        check(previous?.contentEquals(record) ?: true) { "La entrega local ya contiene otro registro." }
        val used = Files.list(directory).use { paths -> paths.mapToLong { Files.size(it) }.sum() }
        // Sums every file in the directory, leftover temporaries included, minus the record being
        // rewritten; e.g. 1,000 used, previous 200, new 200 is checked as 1,000.
        require(used - (previous?.size ?: 0) + record.size <= quotaBytes) { "Sin espacio en la cuota local de entregas." }
        val temporary = directory.resolve(".delivery-${UUID.randomUUID()}.tmp")
        try {
            PrivateFiles.createNewFile(temporary).use { channel ->
                PrivateFiles.verify(temporary)
                val buffer = ByteBuffer.wrap(record)
                while (buffer.hasRemaining()) check(channel.write(buffer) > 0)
                channel.force(true)
            }
            // Checks again after the write, so a different record that appeared meanwhile is not
            // replaced.
            check(read(itemId)?.contentEquals(record) ?: true) { "La entrega cambió durante la escritura." }
            DurableReplace.replace(temporary, target)
            PrivateFiles.verify(target)
            check(checkNotNull(read(itemId)).contentEquals(record)) { "No se confirmó la entrega local." }
        } finally { Files.deleteIfExists(temporary) }
    }
    @Synchronized override fun read(itemId: String): ByteArray? {
        val target = path(itemId)
        // No file means no record, and symbolic links are never followed.
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) return null
        PrivateFiles.verify(directory, true); PrivateFiles.verify(target)
        FileChannel.open(target, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
            val size = channel.size(); require(size in 1..MAX_RECORD_BYTES.toLong()); val bytes = ByteArray(size.toInt())
            val buffer = ByteBuffer.wrap(bytes)
            // Hitting end of file early fails the check, so a file that shrank after size() is
            // rejected.
            while (buffer.hasRemaining()) check(channel.read(buffer) > 0)
            // The file must end exactly where the record ends.
            check(channel.read(ByteBuffer.allocate(1)) == -1)
            return bytes
        }
    }
    // Item ids are 32 lowercase hex digits and must not be all zeros.
    private fun path(itemId: String): Path {
        require(itemId.matches(Regex("[0-9a-f]{32}")) && itemId.any { it != '0' })
        // Since the id is only hex digits, it cannot add separators or dot segments to the path.
        return directory.resolve("$itemId.sddl")
    }
}

private const val MAX_RECORD_BYTES = 131_072
