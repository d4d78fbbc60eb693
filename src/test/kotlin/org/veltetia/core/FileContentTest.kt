/*
 * Checks that FileContent.validate takes the MIME type from the bytes rather than the name, and
 * that it refuses some inputs with ClientProblem.
 */
package org.veltetia.core

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FileContentTest {
    @Test
    fun recognisesTheTypeByContentNotByName() {
        assertEquals("application/pdf", FileContent.validate("nota.txt", "%PDF-1.7\n".toByteArray()).mime)
        assertEquals("text/plain; charset=utf-8", FileContent.validate("acta", "Señoría: sí.\n".toByteArray()).mime)
        // A zip holding just these two empty entries is enough to be typed as a Word document.
        val docx = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("[Content_Types].xml")); it.putNextEntry(ZipEntry("word/document.xml")) }
        }.toByteArray()
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", FileContent.validate("a.docx", docx).mime)
    }

    @Test
    fun refusesUnknownBinariesBadNamesAndOversizedFiles() {
        // Zero-led bytes of no known type, a name containing "..", and a 16 MiB file with a valid
        // PDF header are each refused.
        assertThrows(ClientProblem::class.java) { FileContent.validate("x.bin", byteArrayOf(0, 1, 2, 3)) }
        assertThrows(ClientProblem::class.java) { FileContent.validate("../x.txt", "hola".toByteArray()) }
        val big = ByteArray(16 * 1024 * 1024).also { "%PDF-".toByteArray().copyInto(it) }
        assertThrows(ClientProblem::class.java) { FileContent.validate("grande.pdf", big) }
    }
}
