/*
 * Implements the control backend over REST, turning each session, command, receipt, token and
 * camera-state operation into one HTTP call whose path segments are percent-encoded. Every
 * operation goes through request, which first offers the send to the optional priority scheduler
 * and sends directly if that yields null. send opens the connection on the IO dispatcher with a
 * fresh bearer credential, writes any JSON body, and returns the response text. On a non-2xx
 * status it throws ControlBackendException carrying the status plus the code and details parsed
 * from the error body. Timing stages from queued to finished are reported to onRequestStage.
 */
package video.pose.core.command

import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import video.pose.core.cloud.PoseApiConnection
import video.pose.core.net.UplinkPriority

/**
 * HTTP implementation of [ControlBackend]. Blocking HTTP runs on [Dispatchers.IO].
 *
 * @param baseUrl origin prefixed to every request path.
 * @param credential supplies the bearer credential; invoked for each request.
 */
class HttpControlBackend(
    val baseUrl: String,
    private val credential: () -> String,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 30_000,
    /** Optional stage probe receiving (operation, stage, elapsed ms); its failures are ignored. */
    private val onRequestStage: (operation: String, stage: String, elapsedMs: Long) -> Unit =
        { _, _, _ -> },
    /**
     * Optional priority scheduler. When it yields no result the request is sent directly.
     */
    private val priority: UplinkPriority? = null,
) : ControlBackend {

    // Unknown response keys are ignored so added server fields don't break decoding; defaults are
    // encoded, and null fields are omitted rather than written as null.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    /**
     * Percent-encode one URL path segment ([URLEncoder] is form-oriented, so `+` becomes `%20`;
     * `.-*_` pass through).
     */
    private fun seg(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    // Each id is encoded separately, so a session id "a/b" becomes "a%2Fb" and cannot add path
    // segments.
    private fun commandPath(k: CommandKey): String =
        "/sessions/${seg(k.sessionId)}/runs/${seg(k.runId)}/commands/${seg(k.commandId)}"

    private suspend fun request(
        method: String,
        path: String,
        jsonBody: String? = null,
        operation: String = "other",
    ): String {
        // Let the scheduler run the send first; a null result falls back to a direct send.
        priority?.control { send(method, path, jsonBody, operation) }?.let { return it }
        return send(method, path, jsonBody, operation)
    }

    /**
     * Issue the REST request, reporting stages to [onRequestStage]. Throws
     * [ControlBackendException] on a non-2xx status.
     */
    private suspend fun send(
        method: String,
        path: String,
        jsonBody: String?,
        operation: String,
    ): String {
        // Elapsed times are whole milliseconds since this send began, computed from nanoTime.
        val started = System.nanoTime()
        // runCatching swallows probe exceptions so a failing probe cannot abort or alter a
        // request.
        fun stage(name: String) = runCatching {
            onRequestStage(operation, name, (System.nanoTime() - started) / 1_000_000)
        }
        // Reported before the dispatcher switch, so the gap to io-enter is the wait for an IO
        // thread.
        stage("queued")
        try {
            return withContext(Dispatchers.IO) {
            stage("io-enter")
            val conn = (PoseApiConnection.open(URL("$baseUrl$path"))).apply {
                // A 3xx is not followed; it falls into the non-2xx branch and throws.
                instanceFollowRedirects = false
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                requestMethod = method
                // credential is called on every send, so a refreshed token is used from the next
                // request on.
                setRequestProperty("Authorization", "Bearer ${credential()}")
                setRequestProperty("Accept", "application/json")
            }
            try {
                if (jsonBody != null) {
                    // doOutput must be set before outputStream is opened; calls with no body skip
                    // this block and send no payload.
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use {
                        stage("output-opened")
                        it.write(jsonBody.toByteArray(Charsets.UTF_8))
                        stage("payload-written")
                    }
                    stage("request-written")
                }
                val code = conn.responseCode // sends the request (headers)
                stage("response-headers")
                // Any status outside 200..299, including redirects, ends in
                // ControlBackendException.
                if (code !in 200..299) {
                    // errorStream may be null and reading it may fail; both give a null body
                    // instead of hiding the status.
                    val err = runCatching {
                        conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                    }.getOrNull()
                    stage("response-body")
                    // Only the parse is guarded, never the ControlBackendException below.
                    val body = err?.let {
                        runCatching { json.parseToJsonElement(it) as? JsonObject }.getOrNull()
                    }
                    throw ControlBackendException(
                        code,
                        body?.get("code")?.let { runCatching { (it as JsonPrimitive).content }.getOrNull() },
                        body?.get("details") as? JsonObject,
                    )
                }
                val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                stage("response-body")
                return@withContext body
            } finally {
                // Runs whether the body was returned or an exception was thrown, so the connection
                // is released on both paths.
                conn.disconnect()
            }
            }
        } finally {
            // Reported even when the send throws or is cancelled, closing every stage sequence.
            stage("finished")
        }
    }

    override suspend fun openSession(sessionId: String, epoch: Int, targets: Set<String>): SessionProjection {
        val path = "/sessions/${seg(sessionId)}"
        val body = buildJsonObject {
            put("epoch", epoch)
            // Targets are sorted so the same set always gives the same request body, whatever the
            // set's iteration order.
            putJsonArray("targets") { for (t in targets.sorted()) add(t) }
        }.toString()
        return json.decodeFromString(SessionProjection.serializer(), request("PUT", path, body, "session-put"))
    }

    override suspend fun readSession(sessionId: String): SessionProjection {
        val path = "/sessions/${seg(sessionId)}"
        return json.decodeFromString(SessionProjection.serializer(), request("GET", path))
    }

    override suspend fun closeSession(sessionId: String): SessionProjection {
        val path = "/sessions/${seg(sessionId)}/close"
        // Sends an empty JSON object as the body; the operation label stays "other".
        return json.decodeFromString(SessionProjection.serializer(), request("POST", path, "{}"))
    }

    override suspend fun createCommand(record: ControlCommandRecord): CommandProjection {
        val path = commandPath(record.key)
        val body = buildJsonObject {
            put("epoch", record.epoch)
            put("type", record.type)
            putJsonArray("targets") { for (t in record.targets.sorted()) add(t) }
            put("payload", record.payload)
        }.toString()
        return json.decodeFromString(CommandProjection.serializer(), request("PUT", path, body, "command-put"))
    }

    override suspend fun readCommand(key: CommandKey): CommandProjection =
        json.decodeFromString(CommandProjection.serializer(), request("GET", commandPath(key)))

    override suspend fun pending(after: Long, limit: Int): PendingPage {
        // after and limit are numbers, so they need no encoding.
        val path = "/pending?after=$after&limit=$limit"
        return json.decodeFromString(PendingPage.serializer(), request("GET", path, operation = "pending"))
    }

    override suspend fun putReceipt(
        key: CommandKey,
        target: String,
        receipt: ExecutionReceipt,
        command: ControlCommandRecord?,
    ): CommandProjection {
        // The target is the last path segment, encoded like the command key parts.
        val path = "${commandPath(key)}/receipts/${seg(target)}"
        val body = buildJsonObject {
            put("receipt", json.encodeToJsonElement(ExecutionReceipt.serializer(), receipt))
            // The command is embedded without its key or targets, and only when the caller passes
            // one.
            if (command != null) put("command", buildJsonObject {
                put("epoch", command.epoch); put("type", command.type); put("payload", command.payload)
            })
        }.toString()
        return json.decodeFromString(CommandProjection.serializer(), request("PUT", path, body, "receipt-put"))
    }

    override suspend fun rtmToken(): RealtimeToken =
        json.decodeFromString(RealtimeToken.serializer(), request("POST", "/rtm/token", "{}"))

    override suspend fun putCameraState(
        sessionId: String, cameraId: String, revision: Long, sentAt: Long, envelope: String,
    ) {
        val path = "/sessions/${seg(sessionId)}/state/${seg(cameraId)}"
        val body = buildJsonObject {
            put("revision", revision); put("sentAt", sentAt); put("envelope", envelope)
        }.toString()
        // The response text is discarded; only a thrown ControlBackendException signals failure.
        request("PUT", path, body)
    }

    override suspend fun cameraState(sessionId: String, cameraId: String): String? {
        val path = "/sessions/${seg(sessionId)}/state/${seg(cameraId)}"
        // Returns null when the response is not an object or has no primitive envelope field.
        val obj = json.parseToJsonElement(request("GET", path)) as? JsonObject
        return (obj?.get("envelope") as? JsonPrimitive)?.content
    }
}
