/*
 * JSON calls to the office's API and plain reads from its CA over the HttpTransport. A call that
 * needs the session carries its bearer token; without one it fails as an ended session. An answer
 * outside 2xx becomes HttpFailure with the office's own message, and a 401 also tells the
 * controller that the session has ended.
 */
package org.veltetia.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.serializer

internal class OfficeClient(
    private val transport: HttpTransport,
    apiBase: String,
    caBase: String,
    private val ended: () -> Unit,
) {
    private val api = apiBase.trimEnd('/')
    private val ca = caBase.trimEnd('/')
    @Volatile var token: String? = null

    fun <T> call(method: String, path: String, body: String?, reply: KSerializer<T>?, auth: Boolean = true): T? {
        val headers = HashMap<String, String>()
        headers["Accept"] = "application/json"
        if (auth) headers["Authorization"] = "Bearer " + (token ?: throw SessionExpiredException())
        val response = transport.send(method, api + path, body?.toByteArray(), headers)
        if (response.status == 401 && auth) ended()
        if (response.status !in 200..299) throw HttpFailure(response.status, problem(response))
        if (reply == null || response.body.isEmpty()) return null
        return OfficeProtocol.json.decodeFromString(reply, response.body.decodeToString())
    }

    inline fun <reified T> get(path: String, auth: Boolean = true): T =
        checkNotNull(call("GET", path, null, serializer<T>(), auth))

    inline fun <reified T> list(path: String, auth: Boolean = true): List<T> =
        checkNotNull(call("GET", path, null, ListSerializer(serializer<T>()), auth))

    inline fun <reified I, reified O> post(path: String, body: I, auth: Boolean = true): O =
        checkNotNull(call("POST", path, OfficeProtocol.json.encodeToString(serializer<I>(), body), serializer<O>(), auth))

    inline fun <reified I> send(path: String, body: I, auth: Boolean = true) {
        call("POST", path, OfficeProtocol.json.encodeToString(serializer<I>(), body), null as KSerializer<Unit>?, auth)
    }

    fun delete(path: String) {
        call("DELETE", path, null, null as KSerializer<Unit>?)
    }

    /** A public object of the CA (root, CRL); no session needed. */
    fun caBytes(path: String): ByteArray {
        val response = transport.send("GET", ca + path)
        if (response.status !in 200..299) throw HttpFailure(response.status, problem(response))
        return response.body
    }

    inline fun <reified T> caGet(path: String): T =
        OfficeProtocol.json.decodeFromString(serializer<T>(), caBytes(path).decodeToString())

    private fun problem(response: HttpResponse): String =
        runCatching { OfficeProtocol.json.decodeFromString(ErrorReply.serializer(), response.body.decodeToString()).error }
            .getOrElse { "El despacho respondió ${response.status}." }
}
