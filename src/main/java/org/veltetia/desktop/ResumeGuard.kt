/*
 * Flags a system resume by comparing each reading of an injected nanosecond clock with a stored
 * baseline that is taken at construction.
 */
package org.veltetia.desktop

/**
 * Detects system resume by watching [SystemSuspendClock] for jumps between
 * samples, so the desktop can lock the profile and redraw immediately.
 */
class ResumeGuard(
    private val suspendedNanos: () -> Long = SystemSuspendClock::read,
) {
    private var lastSuspended = suspendedNanos()

    /**
     * True when the clock moved more than 100 ms either way since the baseline
     * sample. The baseline is reset only then, so a single resume triggers
     * exactly one true.
     * Synchronized because it may be sampled from more than one thread.
     */
    @Synchronized
    fun resumed(): Boolean {
        val now = suspendedNanos()
        val delta = now - lastSuspended
        // Allow 100 ms of polling jitter. Negative deltas beyond that count
        // as well and reset the baseline.
        if (delta > 100_000_000L || delta < -100_000_000L) {
            // With a baseline of 0, a reading of 5 s returns true and moves the baseline to 5 s,
            // so a reading of 5.05 s returns false.
            lastSuspended = now
            return true
        }
        // The baseline stays put here, so drift from several small steps adds up until it passes
        // 100 ms.
        return false
    }
}
