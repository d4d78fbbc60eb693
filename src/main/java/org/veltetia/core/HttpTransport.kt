/*
 * The one seam through which the client speaks HTTP. UrlConnectionTransport does it with
 * java.net.HttpURLConnection: plain http to a server on this machine, https with the JVM's trust
 * store otherwise. Calls block; callers run them off the UI thread.
 */
package org.veltetia.core

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI

class HttpResponse(val status: Int, val body: ByteArray)

interface HttpTransport {
    fun send(method: String, url: String, body: ByteArray? = null, headers: Map<String, String> = emptyMap()): HttpResponse
}

class UrlConnectionTransport : HttpTransport {
    private val timeoutMillis = 15_000
    private val maxResponseBytes = 48 * 1024 * 1024

    override fun send(method: String, url: String, body: ByteArray?, headers: Map<String, String>): HttpResponse {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            // Redirects are not followed, so a 3xx reaches the caller as its own status with
            // whatever body came with it.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                // The body goes out with a Content-Length equal to its size instead of in chunks.
                connection.setFixedLengthStreamingMode(body.size)
                // The header check ignores case, so a caller's "content-type" stops a second
                // Content-Type from being added.
                if (!headers.keys.any { it.equals("Content-Type", ignoreCase = true) }) {
                    connection.setRequestProperty("Content-Type", "application/json")
                }
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            // From 400 up, HttpURLConnection's inputStream throws, so the body comes from
            // errorStream. That stream can be null, which leaves an empty body.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            return HttpResponse(status, stream?.use { readBounded(it) } ?: ByteArray(0))
        } finally {
            // Runs on every exit, including timeouts and oversized replies, so each call frees its
            // connection.
            connection.disconnect()
        }
    }

    private fun readBounded(input: InputStream): ByteArray {
        // Reading one byte past the limit tells overflow apart from an exact fit: 48 MiB passes,
        // while 48 MiB + 1 makes check throw IllegalStateException.
        val bytes = input.readNBytes(maxResponseBytes + 1)
        check(bytes.size <= maxResponseBytes) { "Respuesta demasiado grande." }
        return bytes
    }
}
