/*
 * Keeps one profile file in a directory and stops two users from holding it at once: a per-JVM set
 * of claimed directories, plus an OS lock on a sibling lock file that other processes see. `open`
 * claims the directory in the set before taking the file lock, and gives up the claim if locking
 * fails. Reads cap the size and check that the file did not change length while being read. Every
 * write goes through `replace`, which fills a uniquely named temporary file, flushes it and swaps
 * it in through `DurableReplace`, reporting each stage to the observer. `close` releases the lock,
 * closes the channel and frees the claim, and still does the later steps if an earlier one throws.
 */
package org.veltetia.desktop.storage

import org.veltetia.core.PublicClientState
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Durable identity store, locked against concurrent use within this process and by other processes.
 * Instances are opened through [open].
 */
class DesktopProfileStore private constructor(
    val directory: Path,
    private val lockChannel: FileChannel,
    private val lock: FileLock,
    private val observer: WriteObserver
) : AutoCloseable {
    private val profilePath = directory.resolve("profile.sdpf")
    /**
     * Every public method and `close` run under the instance monitor, so this flag is always read
     * and written under that monitor.
     */
    private var closed = false

    @Synchronized
    fun exists(): Boolean {
        requireOpen(); return Files.exists(profilePath, NOFOLLOW_LINKS)
    }

    @Synchronized
    fun read(): DesktopProfile {
        requireOpen(); PrivateFiles.verify(profilePath)
        FileChannel.open(profilePath, StandardOpenOption.READ, NOFOLLOW_LINKS).use { channel ->
            require(channel.size() <= ProfileCodec.MAX_BYTES) { "Perfil demasiado grande." }
            val bytes = ByteBuffer.allocate(channel.size().toInt())
            // Each read must return more than zero bytes, so a file that ends before the buffer
            // fills throws instead of looping forever.
            while (bytes.hasRemaining()) check(channel.read(bytes) > 0) { "Lectura de perfil incompleta." }
            // If the file grew during the read, its size no longer equals the buffer capacity, and
            // the read is rejected.
            require(channel.size() == bytes.capacity().toLong()) { "El perfil cambió durante la lectura." }
            return ProfileCodec.decode(bytes.array())
        }
    }

    @Synchronized
    fun create(profile: DesktopProfile) {
        requireOpen()
        // `exists()` enters the same monitor again, which JVM monitors allow.
        check(!exists()) { "Ya existe una identidad en este perfil." }
        replace(profile)
    }

    @Synchronized
    fun replaceVault(vault: ByteArray) {
        val previous = read()
        // The new vault must keep the stored length; for example, a 64-byte wire accepts only a
        // 64-byte vault. The copy stops later changes to the caller's array from reaching the
        // stored profile.
        require(vault.size == previous.wire.size)
        replace(previous.copy(wire = vault.copyOf()))
    }

    @Synchronized
    fun updatePublicState(state: PublicClientState) {
        val previous = read()
        replace(previous.copy(state = state))
    }

    private fun replace(profile: DesktopProfile) {
        requireOpen()
        PrivateFiles.verify(directory, directory = true)
        if (Files.exists(profilePath, NOFOLLOW_LINKS)) PrivateFiles.verify(profilePath)
        // The temporary file sits in the profile directory because `DurableReplace` requires the
        // same parent, and the random name keeps it apart from any other file.
        val temp = directory.resolve(".profile-${UUID.randomUUID()}.tmp")
        try {
            PrivateFiles.createNewFile(temp).use { channel ->
                PrivateFiles.restrict(temp, false)
                observer.reached(WriteStage.TEMPORARY_CREATED)
                val bytes = ByteBuffer.wrap(ProfileCodec.encode(profile))
                while (bytes.hasRemaining()) check(channel.write(bytes) > 0) { "Escritura de perfil incompleta." }
                // The contents and metadata are forced to disk before the rename, so the profile
                // name never points at unflushed data.
                channel.force(true)
                observer.reached(WriteStage.FILE_FLUSHED)
            }
            PrivateFiles.verify(temp)
            observer.reached(WriteStage.BEFORE_REPLACE)
            DurableReplace.replace(temp, profilePath)
            observer.reached(WriteStage.AFTER_REPLACE)
            PrivateFiles.verify(profilePath)
        } finally {
            // After a successful replace the temporary name is gone and this does nothing. On any
            // failure it removes the partial file.
            Files.deleteIfExists(temp)
        }
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        try {
            // The nested `finally` blocks close the channel and free the directory claim even if
            // `release` throws.
            lock.release()
        } finally {
            try {
                lockChannel.close()
            } finally {
                inProcessProfiles.remove(directory)
            }
        }
    }

    /**
     * `isValid` also catches a lock that was lost because its channel was closed.
     */
    private fun requireOpen() = check(!closed && lock.isValid) { "El perfil está cerrado." }

    companion object {
        /**
         * A second `open` of the same real directory in this JVM fails here with
         * `ProfileInUseException` before it reaches the OS lock.
         */
        private val inProcessProfiles = ConcurrentHashMap.newKeySet<Path>()

        fun open(path: Path, observer: WriteObserver = WriteObserver { }): DesktopProfileStore {
            val requested = path.toAbsolutePath().normalize()
            PrivateFiles.prepareDirectory(requested)
            // `toRealPath` needs the directory to exist, so it runs after `prepareDirectory`. Its
            // result is both the set key and the store's directory.
            val directory = requested.toRealPath(NOFOLLOW_LINKS)
            if (!inProcessProfiles.add(directory)) throw ProfileInUseException()
            try {
                return lockProfile(directory, observer)
            } catch (failure: Throwable) {
                // The claim is removed so that a later `open` of this directory can try again.
                inProcessProfiles.remove(directory)
                throw failure
            }
        }

        private fun lockProfile(directory: Path, observer: WriteObserver): DesktopProfileStore {
            val lockPath = directory.resolve("profile.lock")
            if (!Files.exists(lockPath, NOFOLLOW_LINKS)) {
                try {
                    PrivateFiles.createNewFile(lockPath).use { it.force(true) }
                    PrivateFiles.restrict(lockPath, false)
                } catch (e: FileAlreadyExistsException) {
                    // Another process won creation, which is harmless for a never-written lock file.
                }
            }
            PrivateFiles.verify(lockPath)
            val channel = FileChannel.open(lockPath, StandardOpenOption.WRITE, NOFOLLOW_LINKS)
            try {
                val lock = try {
                    // `tryLock` returns null when another process holds the lock and throws
                    // `OverlappingFileLockException` when this JVM does. Both cases become
                    // `ProfileInUseException`.
                    channel.tryLock()
                } catch (e: OverlappingFileLockException) {
                    null
                } ?: throw ProfileInUseException()
                return DesktopProfileStore(directory, channel, lock, observer)
            } catch (failure: Throwable) {
                // The channel is closed on every failure path, so a failed open keeps no
                // descriptor.
                channel.close()
                throw failure
            }
        }
    }
}
