/*
 * Drives the invited-device setup through InvitationStage values: read decodes the pasted text
 * into Checking or returns to Entry, check pins the office root over the transport and draws a
 * device id to reach Ready, and profile turns a Ready stage into the device's ProfileConfig. Each
 * step takes the stage the previous one produced, so the order is read, check, profile. Every
 * failure returns Entry carrying the original pasted text. hostName and deviceLabel suggest a
 * device label, and forPerson serves the admin side by encoding a new invitation for a registered
 * person.
 */
package org.veltetia.desktop

import java.net.InetAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import org.veltetia.core.ClientEntropy
import org.veltetia.core.ClientProblem
import org.veltetia.core.HttpTransport
import org.veltetia.core.Invitation
import org.veltetia.core.InvitationCodec
import org.veltetia.core.InvitationSetup
import org.veltetia.core.ProfileConfig
import org.veltetia.core.RegisteredPerson
import org.veltetia.core.SecureClientEntropy

/** Longest device label, in code points. */
private const val LABEL_MAX_CODE_POINTS = 80

/**
 * Reads a pasted invitation, pins the office root against the advertised
 * server and builds the profile for the invited device.
 */
object InvitationIntake {

    /** Decodes a pasted invitation; an unusable one goes back to the entry step with its reason. */
    fun read(text: String): InvitationStage =
        try {
            // The pasted text travels with the decoded invitation so that a failure in check can
            // put it back in the entry step.
            InvitationStage.Checking(text, InvitationCodec.decode(text))
        } catch (problem: ClientProblem) {
            // Only ClientProblem is caught here, so any other exception from decode reaches the
            // caller.
            InvitationStage.Entry(text, problem.message ?: "Invitación dañada.")
        }

    /**
     * Pins the office root against the server before the person can confirm.
     * Does network I/O.
     *
     * Every failure goes back to the entry step with a message, so the wizard
     * can retry or go back.
     */
    fun check(
        stage: InvitationStage.Checking,
        transport: HttpTransport,
        deviceName: String,
        entropy: ClientEntropy = SecureClientEntropy,
    ): InvitationStage =
        try {
            // Kotlin evaluates these arguments in the order written, so the device id is drawn
            // only after pinRoot returns, and a failed pin draws none.
            InvitationStage.Ready(
                invitation = stage.invitation,
                rootDer = InvitationSetup.pinRoot(stage.invitation, transport),
                deviceName = deviceName,
                deviceId = entropy.newDeviceId(),
            )
        } catch (problem: ClientProblem) {
            // The client's own messages are shown as they are.
            InvitationStage.Entry(stage.text, problem.message ?: UNREACHABLE)
        } catch (e: Exception) {
            // Any other failure gets a fixed message instead of platform text.
            InvitationStage.Entry(stage.text, UNREACHABLE)
        }

    /** Profile for the invited device. */
    fun profile(stage: InvitationStage.Ready, label: String): ProfileConfig =
        InvitationSetup.profileConfig(
            stage.invitation,
            stage.rootDer,
            stage.deviceId,
            "desktop",
            label,
        )

    /** "host" alone, for the checking/ready summary. */
    fun host(invitation: Invitation): String = URI(invitation.api).host

    /** Encodes a new invitation for a registered person. */
    fun forPerson(admin: ProfileConfig, person: RegisteredPerson): String =
        InvitationCodec.encode(InvitationSetup.create(admin, person))

    /**
     * This computer's name, used only to suggest an editable device label.
     * Falls back to "Computadora" when no local name can be read.
     */
    fun hostName(): String = sequence {
        // The sequence is lazy and stops at the first non-blank trimmed value, so later sources,
        // including the network lookup, are not touched once an earlier one answers.
        yield(System.getenv("COMPUTERNAME"))
        yield(System.getenv("HOSTNAME"))
        // A missing or unreadable file becomes null and the search moves on.
        yield(runCatching { Files.readString(Path.of("/etc/hostname")) }.getOrNull())
        yield(runCatching { InetAddress.getLocalHost().hostName }.getOrNull())
    }.firstNotNullOfOrNull { it?.trim()?.takeIf(String::isNotEmpty) }
        .let { deviceLabel(it ?: "Computadora") }

    /** Trims a label and caps it at [LABEL_MAX_CODE_POINTS] code points. */
    internal fun deviceLabel(name: String): String =
        name.trim().let { trimmed ->
            if (trimmed.codePointCount(0, trimmed.length) <= LABEL_MAX_CODE_POINTS) {
                trimmed
            } else {
                // offsetByCodePoints keeps surrogate pairs whole, so a name of 85 code points
                // keeps its first 80. Any spaces left at the cut are then dropped, so the result
                // can be shorter than 80.
                trimmed.substring(0, trimmed.offsetByCodePoints(0, LABEL_MAX_CODE_POINTS)).trimEnd()
            }
        }

    /**
     * Used when a failure carries no message of its own.
     */
    private const val UNREACHABLE = "No se pudo comprobar el servidor del despacho."
}
