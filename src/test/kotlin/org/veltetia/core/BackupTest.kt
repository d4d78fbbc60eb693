/*
 * Receiving-key backups (create, verify and its refusals) and the signing-key export, through the
 * real controller, the native library and the stand-in office over HTTP.
 */
package org.veltetia.core

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.veltetia.desktop.DesktopBackupFiles
import org.veltetia.stub.Person

class BackupTest {
    private val dir: Path = Files.createTempDirectory("sd-backups")

    private fun backUp(device: SessionController, name: String): Pair<ByteArray, ByteArray> {
        val backup = dir.resolve("$name.sdbk")
        val secret = dir.resolve("$name.key")
        runBlocking { device.createReceivingBackup { b, s -> DesktopBackupFiles.write(backup, secret, b, s) } }
        return DesktopBackupFiles.read(backup, secret).let { it.backup to it.secret }
    }

    @Test
    fun createWritesTheBackupAndItsSecretToNewFilesOnly(): Unit = OfficeFixture().use { office ->
        val admin = office.admin()
        var handed = ByteArray(0)
        runBlocking { admin.createReceivingBackup { b, s -> handed = s; DesktopBackupFiles.write(dir.resolve("a.sdbk"), dir.resolve("a.key"), b, s) } }
        assertEquals(162L, Files.size(dir.resolve("a.sdbk")))
        assertEquals(65L, Files.size(dir.resolve("a.key")))
        assertTrue(handed.size == 32 && handed.all { it == 0.toByte() })
        runBlocking { admin.createReceivingBackup { b, s -> DesktopBackupFiles.write(dir.resolve("b.sdbk"), dir.resolve("a.key"), b, s) } }
        assertEquals("Ya existe un archivo con ese nombre. Elija destinos nuevos.", admin.recovery.value.message)
    }

    @Test
    fun verifyingTheOwnPairWithSeparateCustodyIsReportedToTheOffice(): Unit = OfficeFixture().use { office ->
        val admin = office.admin()
        val (backup, secret) = backUp(admin, "own")
        runBlocking { admin.verifyReceivingBackup(backup, secret, true) }
        assertEquals("Respaldo nuevo verificado y custodia separada confirmada.", admin.recovery.value.message)
        assertTrue(admin.recovery.value.backupVerified)
        assertTrue(office.standIn.office.registry.device(admin.state.value.deviceId).backupVerified)
    }

    @Test
    fun wrongSecretDamagedFileOtherDeviceAndUnconfirmedCustodyAreRefused(): Unit = OfficeFixture().use { office ->
        val admin = office.admin()
        val other = office.approved(admin, office.standIn.adminConfig.personId)
        val (backup, secret) = backUp(admin, "own")
        val (otherBackup, otherSecret) = backUp(other, "other")
        val damaged = backup.copyOf().also { it[120] = (it[120].toInt() xor 1).toByte() }
        val refusals = listOf(
            Triple(backup, otherSecret, "El secreto no corresponde al respaldo o el archivo fue alterado."),
            Triple(damaged, secret, "El secreto no corresponde al respaldo o el archivo fue alterado."),
            Triple(backup.copyOf().also { it[0] = 'X'.code.toByte() }, secret, "El archivo no es un respaldo SDBK válido."),
            Triple(otherBackup, otherSecret, "El respaldo no es de la clave de recepción de este equipo."),
        )
        for ((b, s, message) in refusals) {
            assertThrows(ClientProblem::class.java) { runBlocking { admin.verifyReceivingBackup(b, s, true) } }
            assertEquals(message, admin.recovery.value.message)
        }
        assertThrows(ClientProblem::class.java) { runBlocking { admin.verifyReceivingBackup(backup, secret, false) } }
        assertFalse(admin.recovery.value.backupVerified)
        runBlocking { admin.refreshDevices() }
        assertFalse(admin.recovery.value.backupVerified)
    }

    @Test
    fun anEnrolledSchemeTwoIdentityExportsItsSigningPairAndSchemeOneDoesNot(): Unit = OfficeFixture().use { office ->
        val admin = office.admin()
        val person = Person(Encoding.hex(Encoding.random(16)), "Letrada RSA", "lawyer", admin = false, signatureScheme = 2)
        synchronized(office.standIn.office) { office.standIn.office.registry.people[person.id] = person }
        val unenrolled = office.device(office.standIn.deviceConfig(person.id, "initial"))
        val rsa = office.approved(admin, person.id, "initial")
        val password = "clave larga de exportacion"
        val private = dir.resolve("firma.pem")
        val public = dir.resolve("firma.pub.pem")
        var written = 0
        val write = { p: ByteArray, q: ByteArray -> Files.write(private, p); Files.write(public, q); written++; Unit }
        runBlocking { unenrolled.exportSigningKeys(password.toByteArray(), write) }
        assertEquals("La clave de firma se exporta cuando el equipo está inscrito.", unenrolled.state.value.message)
        runBlocking { admin.exportSigningKeys(password.toByteArray(), write) }
        assertEquals("Solo una identidad de esquema 2 (RSA) exporta su clave de firma.", admin.state.value.message)
        assertEquals(0, written)
        runBlocking { rsa.exportSigningKeys(password.toByteArray(), write) }
        assertEquals(1, written)
        assertTrue(Files.readString(private).startsWith("-----BEGIN ENCRYPTED PRIVATE KEY-----"))
        val openssl = ProcessBuilder("openssl", "pkey", "-in", private.toString(), "-passin", "pass:$password", "-pubout")
            .redirectErrorStream(true).start()
        val derived = openssl.inputStream.readAllBytes().decodeToString()
        assertEquals(0, openssl.waitFor())
        assertEquals(Files.readString(public), derived)
    }
}
