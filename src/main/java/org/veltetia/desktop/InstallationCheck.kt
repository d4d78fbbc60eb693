/*
 * Diagnostic run from an installed launcher. It checks that the Java runtime and the resources
 * directory resolve inside the given installation root and that the native library file exists. It
 * then creates or re-verifies a disposable profile and prints one JSON object of build metadata,
 * resolved paths and SHA-256 digests. checkProfile writes a vault from fixed fixture values in
 * create mode. Both modes read the profile back, compare it with the same fixtures, open the vault
 * with the right password, confirm a wrong one is refused and require the profile file to be
 * unchanged. The shared fields configuration and trust let a later verify run match what a create
 * run wrote.
 */
package org.veltetia.desktop

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Properties

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.veltetia.core.Encoding
import org.veltetia.core.NativeBridge
import org.veltetia.core.ProfileConfig
import org.veltetia.core.PublicClientState
import org.veltetia.core.TrustFloor
import org.veltetia.desktop.storage.DesktopProfile
import org.veltetia.desktop.storage.DesktopProfileStore

private const val ID_BYTES = 16

private const val PROFILE_FILE = "profile.sdpf"

object InstallationCheck {
    fun run(arguments: List<String>) {
        // Argument order is mode, synthetic profile directory, installation root.
        require(arguments.size == 3) { "Expected mode, synthetic profile and installation root." }
        // toRealPath resolves symbolic links and throws if the path is missing, so the startsWith
        // checks below compare real locations.
        val installation = Path.of(arguments[2]).toRealPath()
        val runtime = Path.of(System.getProperty("java.home")).toRealPath()
        val resources = Path.of(
            checkNotNull(System.getProperty("compose.application.resources.dir")),
        ).toRealPath()
        check(runtime.startsWith(installation) && resources.startsWith(installation)) { "The launcher must use the installed runtime and resources." }
        val library = resources.resolve(System.mapLibraryName("sdoc_client_jni"))
        // With NOFOLLOW_LINKS, a symbolic link at the library's name fails this check.
        check(Files.isRegularFile(library, LinkOption.NOFOLLOW_LINKS)) { "Check failed." }
        val metadata = Properties()
        checkNotNull(javaClass.getResourceAsStream("/org/veltetia/desktop/build.properties")).use(metadata::load)
        // The profile result is the base map, and the build and runtime details are added to it.
        val result = checkProfile(arguments.first(), Path.of(arguments[1])).toMutableMap()
        result["version"] = metadata.getProperty("version")
        result["commit"] = metadata.getProperty("commit")
        result["platform"] = metadata.getProperty("platform")
        result["runtime"] = runtime.toString()
        result["java_version"] = System.getProperty("java.version")
        result["resources"] = resources.toString()
        result["jni_sha256"] = digest(Files.readAllBytes(library))
        println(JsonObject(result.mapValues { JsonPrimitive(it.value) }))
    }

    internal fun checkProfile(mode: String, requested: Path): Map<String, String> {
        require(mode == "create" || mode == "verify")
        // Normalizing first means the name checks see the final path, so
        // /tmp/sdoc-installation-check-7/x/../synthetic-profile passes as
        // /tmp/sdoc-installation-check-7/synthetic-profile.
        val directory = requested.toAbsolutePath().normalize()
        require(
            directory.fileName.toString() == "synthetic-profile" &&
                directory.parent.fileName.toString().startsWith("sdoc-installation-check-"),
        ) { "The diagnostic requires its own disposable profile directory." }
        // Create mode refuses any existing path, even a link, while verify mode needs a real
        // directory that is not a link.
        if (mode == "create") {
            check(!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) { "Refusing to replace an existing profile." }
        } else {
            check(Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) { "The synthetic profile is missing." }
        }
        // Each native call gets a copy, and this original is zeroed in the outer finally whether
        // the checks pass or throw.
        val password = "Synthetic installer test password only".toByteArray()
        try {
            DesktopProfileStore.open(directory).use { store ->
                if (mode == "create") {
                    val wire = NativeBridge.vaultCreate(
                        Encoding.hex(configuration.personId, ID_BYTES),
                        Encoding.hex(configuration.deviceId, ID_BYTES),
                        password.copyOf(),
                    )
                    store.create(DesktopProfile(configuration, wire, NativeBridge.vaultIdentity(wire), PublicClientState(crlFloor = trust)))
                }
                // This snapshot is taken before reading or opening, so the comparison at the end
                // shows that those steps left the file byte-for-byte unchanged.
                val before = Files.readAllBytes(directory.resolve(PROFILE_FILE))
                val profile = store.read()
                check(profile.config == configuration && profile.state == PublicClientState(crlFloor = trust)) {
                    "The installed application changed the synthetic profile or CRL floor."
                }
                // The identity derived again from the stored vault must equal the stored identity.
                check(NativeBridge.vaultIdentity(profile.wire).contentEquals(profile.identity)) { "Check failed." }
                val session = NativeBridge.vaultOpen(profile.wire, profile.identity, password.copyOf())
                try {
                    check(NativeBridge.identityPublic(session)[0].contentEquals(profile.identity)) { "Check failed." }
                } finally {
                    // The session is closed even when the identity comparison throws.
                    NativeBridge.close(session)
                }
                rejectWrongPassword(profile)
                check(before.contentEquals(Files.readAllBytes(directory.resolve(PROFILE_FILE)))) { "Check failed." }
                return mapOf(
                    "status" to "passed",
                    "mode" to mode,
                    "profile_sha256" to digest(before),
                    "identity_sha256" to digest(profile.identity),
                    "vault_sha256" to digest(profile.wire),
                    "crl_authority" to trust.authority,
                    "crl_number" to trust.number,
                    "crl_observed_at" to trust.observedAt.toString(),
                )
            }
        } finally {
            password.fill(0)
        }
    }

    /**
     * These fixed values are written in create mode and compared in both modes, so any change here
     * makes an earlier profile fail verification.
     */
    private val configuration = ProfileConfig(
        "https://api.example.test",
        "https://ca.example.test",
        "AQID",
        "a".repeat(64),
        "b".repeat(32),
        "c".repeat(32),
        "desktop",
        "Installer fixture",
    )

    private val trust = TrustFloor("d".repeat(64), "18446744073709551615", 1_700_000_000)

    /**
     * The check passes only when vaultOpen throws SecurityException. If the vault opens, the
     * session is closed and an IllegalStateException is thrown, which the inner catch does not
     * swallow.
     */
    private fun rejectWrongPassword(profile: DesktopProfile) {
        val incorrect = "Incorrect synthetic installer password".toByteArray()
        try {
            try {
                NativeBridge.close(NativeBridge.vaultOpen(profile.wire, profile.identity, incorrect))
                throw IllegalStateException("The vault accepted an incorrect password.")
            } catch (_: SecurityException) {
                // Rejection of the wrong password is the expected outcome.
            }
        } finally {
            incorrect.fill(0)
        }
    }

    /**
     * Turns the 32-byte SHA-256 digest into text through Encoding.hex for the JSON output.
     */
    private fun digest(bytes: ByteArray) = Encoding.hex(MessageDigest.getInstance("SHA-256").digest(bytes))
}
