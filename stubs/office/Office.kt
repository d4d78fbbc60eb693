/*
 * Stand-in office server: it takes the place of the law office's API and its laboratory CA, which
 * this machine cannot have, so the desktop client can be run and tested for real. It keeps its
 * state in memory, checks what the clients rely on (signatures, keys, roles, states) and answers
 * only from what clients sent; it never ships with the app (it is a test source root). One
 * process serves both base URLs of a profile: the API under /api and the CA under /ca, on a
 * loopback port.
 *
 * Start: see README ("Stand-in office server"). Options: --port N (0 picks a free one),
 * --bootstrap FILE (where the administrator's first-device configuration is written),
 * --lease SECONDS (session length). Operator command on standard input, the office's own tooling:
 *   device <personId> <link|replace|recover|initial> <file> [predecessorDeviceId]
 * writes the configuration file of a new device of an existing person.
 *
 * Endpoints (the contract with org.veltetia.core.SessionController; JSON, binary as base64):
 *   GET    /ca/root                               office root certificate (DER)
 *   GET    /ca/crl                                current revocation list (DER)
 *   GET    /ca/devices/{deviceId}                 CertificatesReply: the device's two certificates
 *   POST   /api/enrollments                       EnrollmentRequest -> EnrollmentReply
 *   GET    /api/enrollments/{id}                  EnrollmentReply (challenge when challenge_ready)
 *   POST   /api/enrollments/{id}/response         ChallengeAnswer -> EnrollmentReply
 *   POST   /api/enrollments/{id}/cancel           -> EnrollmentReply
 *   GET    /api/devices/{deviceId}/enrollment     EnrollmentReply: the device's latest request
 *   POST   /api/sessions/challenge                SessionChallengeRequest -> SessionChallenge
 *   POST   /api/sessions                          SessionOpen -> SessionGrant
 *   DELETE /api/sessions/current                  ends the session
 *   GET    /api/me                                PersonEntry of the session's person
 *   GET    /api/devices                           [DeviceReply] of the session's person
 *   POST   /api/devices/{deviceId}/revoke         RevokeRequest -> DeviceReply (administrator)
 *   GET    /api/admin/enrollments                 [EnrollmentEntry] awaiting a decision (administrator)
 *   GET    /api/admin/enrollments/{id}            EnrollmentEntry (administrator)
 *   POST   /api/admin/enrollments/{id}/decision   EnrollmentDecision -> EnrollmentEntry (administrator)
 *   POST   /api/devices/{deviceId}/backup-verified BackupVerified -> DeviceReply (the device itself)
 *   GET    /api/people                            [PersonEntry]: all for an administrator, else the people of one's cases and oneself
 *   POST   /api/admin/people                      PersonForm -> PersonEntry (administrator)
 *   GET    /api/admin/people/{id}                 RegistrationReply: whether the person's first device is certified (administrator)
 *   GET    /api/cases                             [CaseItem] the session's person takes part in
 *   GET    /api/cases/{id}                        CaseSelection: the case and its participants' active devices (participants)
 *   GET    /api/admin/cases                       [CaseItem] every case (administrator)
 *   POST   /api/admin/cases                       CaseForm -> CaseItem (administrator; within the global policy)
 *   POST   /api/admin/cases/{id}                  CaseForm with revision -> CaseItem (administrator; 409 when stale)
 *   GET    /api/policy                            GlobalPolicyInfo
 *   POST   /api/admin/policy                      GlobalPolicyInfo -> GlobalPolicyInfo (administrator)
 *   GET    /api/cases/{id}/documents              [DocumentReply] of the case (participants)
 *   POST   /api/cases/{id}/documents              UploadRequest -> DocumentReply (client or lawyer of the case)
 *   GET    /api/documents/{id}/versions/{v}       VersionReply: signed envelope (participants)
 *   GET    /api/documents/{id}/versions/{v}/content  ContentReply: sealed content (participants)
 *   GET    /api/documents/{id}/versions/{v}/key   WrappedKey addressed to the session's device
 *   POST   /api/openings                          AccessForm -> AccessItem (a holder of the current version of a joint document)
 *   GET    /api/openings                          [AccessItem] the session's person made or decides on
 *   GET    /api/openings/{id}                     AccessItem (its requester or a deciding holder)
 *   POST   /api/openings/{id}/contributions       Contribution -> AccessItem (an undecided holder; wrapped to the requesting device)
 *   POST   /api/openings/{id}/decline             -> AccessItem (an undecided holder, while pending)
 *   POST   /api/openings/{id}/cancel              -> AccessItem (the requesting device)
 *   GET    /api/openings/{id}/contributions       [Contribution] (the requesting device, once completed)
 *   GET    /api/documents/{id}/versions/{v}/endorsements  EndorsementsReply: signers and registered signatures (participants)
 *   POST   /api/documents/{id}/versions/{v}/endorsements  EndorsementForm -> EndorsementRecord (the signer of that role)
 *   GET    /api/documents/{id}/versions/{v}/deliveries    [String] deliveries of that version accepted by the session's device
 *   POST   /api/delivery-batches                  DeliveryBatchForm -> DeliveryBatchReply (two own devices, the source active)
 *   GET    /api/delivery-batches/{id}             DeliveryBatchReply (the person's devices)
 *   POST   /api/delivery-batches/{id}/next        -> DeliveryBatchReply (a closed batch with hasMore)
 *   POST   /api/delivery-batches/{id}/complete    DeliveryClose -> DeliveryBatchReply (all accepted or declared lost)
 *   POST   /api/delivery-batches/{id}/cancel      -> DeliveryBatchReply (accepted deliveries stay)
 *   POST   /api/delivery-items/{id}/transfer      DeliveryTransfer -> DeliveryBatchReply (the source, or a recovering device)
 *   GET    /api/delivery-items/{id}/package       DeliveryTransfer (the target only)
 *   POST   /api/delivery-items/{id}/accept        DeliveryAcknowledgement -> DeliveryBatchReply (the target only)
 *   POST   /api/admin/enrollments/{id}/recovery   RecoveryGrant -> RecoveryInfo (administrator; revokes the lost devices)
 *   GET    /api/recoveries/{id}                   RecoveryInfo (its new device or an administrator)
 *   GET    /api/recoveries/{id}/items/{item}/source  SourcePart: a listed lost device's wrapped part (the new device)
 *   POST   /api/recoveries/{id}/restart           DeviceOperationForm -> OperationInfo (earlier batches stop counting)
 *   POST   /api/devices/{id}/activate             DeviceOperationForm -> OperationInfo (verified backup, closed inventory)
 *   GET    /api/device-operations/{id}            OperationInfo (the device that ran it)
 */
package org.veltetia.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import kotlinx.serialization.serializer
import org.veltetia.core.ErrorReply
import org.veltetia.core.OfficeProtocol
import org.veltetia.core.ProfileConfig
import org.veltetia.core.ProfileJson

/** A refusal answered as {"error": message} with [status]. */
class Refusal(val status: Int, message: String) : Exception(message)

class Reply(val status: Int, val type: String, val body: ByteArray)

inline fun <reified T> ok(value: T, status: Int = 200) =
    Reply(status, "application/json", OfficeProtocol.json.encodeToString(serializer<T>(), value).toByteArray())

fun binary(type: String, bytes: ByteArray) = Reply(200, type, bytes)

val empty = Reply(204, "application/json", ByteArray(0))

class Call(val params: List<String>, val query: Map<String, String>, val body: ByteArray, private val bearer: String?, private val office: Office) {
    inline fun <reified T> read(): T =
        try { OfficeProtocol.json.decodeFromString(serializer<T>(), body.decodeToString()) } catch (e: Exception) { throw Refusal(400, "Solicitud mal formada.") }

    /** The open session this call carries, or 401. */
    fun session(): Session = office.registry.session(bearer)

    /** An administrator's full session, or 403. */
    fun admin(): Session = session().also {
        if (!office.registry.person(it.personId).admin || it.scope != "normal") throw Refusal(403, "Solo un administrador puede hacerlo.")
    }
}

class Office(val base: String, val lease: Long) {
    val authority = Authority()
    val registry = Registry(this)
    val people = PeopleService(this)
    val cases = CaseService(this)
    val documents = DocumentService(this)
    val openings = OpeningService(this)
    val endorsements = EndorsementService(this)
    val backups = BackupService(this)
    val deliveries = DeliveryService(this)
    val recovery = RecoveryService(this)
    private val routes = ArrayList<Triple<String, Regex, (Call) -> Reply>>()

    fun route(method: String, pattern: String, handler: (Call) -> Reply) {
        routes += Triple(method, Regex(pattern.replace(Regex("\\{[a-zA-Z]+\\}"), "([^/]+)")), handler)
    }

    @Synchronized
    fun handle(method: String, path: String, query: Map<String, String>, body: ByteArray, bearer: String?): Reply {
        val matching = routes.filter { it.second.matches(path) }
        val route = matching.firstOrNull { it.first == method }
            ?: throw Refusal(if (matching.isEmpty()) 404 else 405, "Ruta desconocida.")
        val params = route.second.matchEntire(path)!!.groupValues.drop(1)
        return route.third(Call(params, query, body, bearer, this))
    }

    init {
        route("GET", "/ca/root") { binary("application/pkix-cert", authority.root.encoded) }
        route("GET", "/ca/crl") { binary("application/pkix-crl", authority.crl) }
        registry.routes()
        people.routes()
        cases.routes()
        documents.routes()
        openings.routes()
        endorsements.routes()
        backups.routes()
        deliveries.routes()
        recovery.routes()
    }
}

/** The running stand-in: its HTTP server, its office and the bootstrap administrator's file. */
class OfficeStandIn(port: Int = 0, lease: Long = 900, bootstrap: Path? = null) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val office = Office("http://127.0.0.1:${server.address.port}", lease)
    val adminConfig: ProfileConfig = office.registry.bootstrap()

    init {
        bootstrap?.let { write(it, adminConfig) }
        server.executor = Executors.newFixedThreadPool(8)
        server.createContext("/") { exchange -> exchange.use(::serve) }
        server.start()
    }

    /** The operator command: a configuration for a new device of [personId]. */
    fun deviceConfig(personId: String, purpose: String, predecessor: String? = null): ProfileConfig =
        synchronized(office) { office.registry.deviceConfig(personId, purpose, predecessor) }

    fun write(path: Path, config: ProfileConfig) {
        Files.writeString(path, ProfileJson.json.encodeToString(ProfileConfig.serializer(), config))
    }

    override fun close() {
        server.stop(0)
        (server.executor as java.util.concurrent.ExecutorService).shutdownNow()
    }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            office.handle(exchange.requestMethod, exchange.requestURI.path, query, exchange.requestBody.readBytes(), bearer)
        } catch (refusal: Refusal) {
            ok(ErrorReply(refusal.message.orEmpty()), refusal.status)
        } catch (failure: Exception) {
            failure.printStackTrace()
            ok(ErrorReply("Error interno del despacho de prueba."), 500)
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
    }
}

fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    val bootstrap = Path.of(options["--bootstrap"] ?: "office-admin.json").toAbsolutePath()
    val standIn = OfficeStandIn(options["--port"]?.toInt() ?: 8480, options["--lease"]?.toLong() ?: 900, bootstrap)
    println("Despacho de prueba en ${standIn.office.base} (API ${standIn.office.base}/api, CA ${standIn.office.base}/ca)")
    println("Configuración del primer equipo del administrador escrita en $bootstrap")
    println("Orden: device <personId> <link|replace|recover|initial> <archivo> [equipoAnterior]")
    Runtime.getRuntime().addShutdownHook(Thread { standIn.close() })
    while (true) {
        val line = readLine() ?: break
        val words = line.trim().split(Regex("\\s+"))
        try {
            if (words.size in 4..5 && words[0] == "device") {
                val path = Path.of(words[3]).toAbsolutePath()
                standIn.write(path, standIn.deviceConfig(words[1], words[2], words.getOrNull(4)))
                println("Configuración escrita en $path")
            } else if (words.first().isNotEmpty()) {
                println("Orden desconocida. Uso: device <personId> <propósito> <archivo> [equipoAnterior]")
            }
        } catch (failure: Exception) {
            println("No se pudo: ${failure.message}")
        }
    }
    // Standard input closed: keep serving until the process is stopped.
    Thread.currentThread().join()
}
