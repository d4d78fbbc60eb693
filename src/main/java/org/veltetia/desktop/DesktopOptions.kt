/*
 * Parses command-line arguments as flag-value pairs into a profile directory and an optional
 * configuration string, starting from the platform default profile.
 */
package org.veltetia.desktop

import java.nio.file.Path

internal data class DesktopOptions(val profile: Path, val configuration: String?) {
    companion object {
        fun parse(args: Array<String>): DesktopOptions {
            var profile = DesktopPaths.defaultProfileDirectory()
            var configuration: String? = null
            var index = 0
            while (index < args.size) {
                // Every flag needs a following value, so a trailing or unknown flag throws, and a
                // repeated flag keeps its last value.
                require(index + 1 < args.size)
                when (args[index]) {
                    "--profile" -> profile = Path.of(args[index + 1])
                    "--config" -> configuration = args[index + 1]
                    else -> error("Unknown option")
                }
                index += 2
            }
            return DesktopOptions(profile.toAbsolutePath().normalize(), configuration)
        }
    }
}
