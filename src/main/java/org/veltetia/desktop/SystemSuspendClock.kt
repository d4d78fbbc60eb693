/*
 * Reports how long the machine has spent suspended, in nanoseconds, by subtracting a clock that
 * stops during sleep from one that keeps counting. On Windows it calls kernel32 through JNA, and
 * on Linux it reads two libc clock_gettime clocks. Each native library loads lazily on the first
 * read on its platform. A failed native call or any other platform raises IllegalStateException.
 */
package org.veltetia.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLong
import com.sun.jna.Platform
import com.sun.jna.Structure
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.ptr.LongByReference
import com.sun.jna.win32.StdCallLibrary
import kotlin.jvm.JvmField

object SystemSuspendClock {
    private interface WindowsClock : StdCallLibrary {
        fun QueryUnbiasedInterruptTime(value: LongByReference): Boolean
    }

    private val windows: WindowsClock by lazy {
        Native.load("kernel32", WindowsClock::class.java)
    }

    private interface LinuxClock : Library {
        fun clock_gettime(clock: Int, value: Timespec): Int
    }

    @Structure.FieldOrder("seconds", "nanoseconds")
    class Timespec : Structure() {
        @JvmField var seconds = NativeLong()
        @JvmField var nanoseconds = NativeLong()
        /**
         * Combines both fields into total nanoseconds, so 2 seconds and 500 nanoseconds give
         * 2_000_000_500.
         */
        fun nanos(): Long = seconds.toLong() * 1_000_000_000L + nanoseconds.toLong()
    }

    private val linux: LinuxClock by lazy {
        Native.load("c", LinuxClock::class.java)
    }

    fun read(): Long = when {
        Platform.isWindows() -> {
            val awake = LongByReference()
            if (!windows.QueryUnbiasedInterruptTime(awake)) {
                error("No se pudo consultar la suspensión del sistema.")
            }
            // GetTickCount64 counts milliseconds including sleep, and the unbiased interrupt time
            // counts 100 ns units excluding it, so both are scaled to nanoseconds before the
            // subtraction.
            Kernel32.INSTANCE.GetTickCount64() * 1_000_000L - awake.value * 100L
        }
        Platform.isLinux() -> {
            val awake = Timespec()
            val elapsed = Timespec()
            if (linux.clock_gettime(1, awake) != 0) {
                error("CLOCK_MONOTONIC no disponible.")
            }
            if (linux.clock_gettime(7, elapsed) != 0) {
                error("CLOCK_BOOTTIME no disponible.")
            }
            // Boot time keeps running during suspend and monotonic time does not, so the
            // difference is the time spent suspended.
            elapsed.nanos() - awake.nanos()
        }
        else -> error("Sistema de escritorio no compatible.")
    }
}
