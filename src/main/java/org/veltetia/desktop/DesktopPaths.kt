/*
 * Picks the default profile directory: under LOCALAPPDATA on Windows, falling back to home
 * AppData/Local, and otherwise under XDG_DATA_HOME or home .local/share.
 */
package org.veltetia.desktop

import java.nio.file.Path

object DesktopPaths {
    fun defaultProfileDirectory(): Path {
        val home = Path.of(System.getProperty("user.home"))
        val operatingSystem = System.getProperty("os.name")
        if (operatingSystem.startsWith("Windows")) {
            val localAppData = System.getenv("LOCALAPPDATA")
                ?.let(Path::of)
                ?: home.resolve("AppData/Local")
            return localAppData.resolve("SecureDocuments/profile")
        }

        val dataHome = System.getenv("XDG_DATA_HOME")
            ?.takeIf { Path.of(it).isAbsolute }
            ?.let(Path::of)
            ?: home.resolve(".local/share")
        return dataHome.resolve("secure-documents/profile")
    }
}
