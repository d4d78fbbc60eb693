/*
 * Creates a throwaway vault through the native bridge from random ids and a random password. It
 * then times repeated opens of that vault and prints each sample, the median and platform details
 * to standard output.
 */
package org.veltetia.desktop

import org.veltetia.core.Encoding
import org.veltetia.core.NativeBridge
import java.util.Locale

// Measures how long unlocking a freshly created vault takes.
object VaultBenchmark {
    fun run(samples: Int = 5) {
        // Zero, negative or more than 20 samples throw IllegalArgumentException.
        require(samples in 1..20)
        val personId = Encoding.random(16)
        val deviceId = Encoding.random(16)
        // Maps each random byte to 65 plus its low five bits, so every password byte falls in
        // 65..96.
        val password = Encoding.random(32).map { (65 + (it.toInt() and 31)).toByte() }.toByteArray()
        try {
            // Each native call gets its own copy of the password, and the original is zeroed only
            // in the finally block.
            val wire = NativeBridge.vaultCreate(personId, deviceId, password.copyOf())
            val identity = NativeBridge.vaultIdentity(wire)
            val times = (0 until samples).map {
                val start = System.nanoTime()
                val handle = NativeBridge.vaultOpen(wire, identity, password.copyOf())
                val elapsed = (System.nanoTime() - start) / 1_000_000.0
                // The handle is closed after the timer stops, so closing time is not counted.
                NativeBridge.close(handle)
                elapsed
            }
            // Upper median: with 4 samples it takes index 2 of the sorted list.
            val median = times.sorted()[times.size / 2]
            // The printed costs are fixed text, and 16 * 4096 prints as 65536.
            println("SDVT Argon2id: memory_kib=${16 * 4096} iterations=3 lanes=4")
            println("OS=${System.getProperty("os.name")} ${System.getProperty("os.version")} arch=${System.getProperty("os.arch")} JVM=${System.getProperty("java.version")}")
            println("unlock_ms=${times.joinToString(",") { String.format(Locale.ROOT, "%.3f", it) }}")
            println("median_unlock_ms=${String.format(Locale.ROOT, "%.3f", median)}")
            wire.fill(0)
        } finally {
            password.fill(0)
        }
    }
}
