/*
 * Talks to the preview control service over HTTP on behalf of a camera or a viewer. It can check
 * protocol support, submit a signed command and poll for its reply, list pending commands with
 * expiry times, post replies, and publish lease state. Every request goes through the single
 * `http` instance. Deadlines use the injected `elapsedMs` clock. A 404 or 426 from `command` or
 * `pending` is treated as "protocol not offered" rather than as an error.
 */
package video.pose.app.interval

import android.os.SystemClock
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import video.pose.core.cloud.PoseApiConnection
import video.pose.core.interval.CameraInstant
import video.pose.core.interval.ClosePreview
import video.pose.core.interval.PreviewCommand
import video.pose.core.interval.PreviewCommandReply
import video.pose.core.interval.PreviewCommandWire
import video.pose.core.interval.PreviewControlWire
import video.pose.core.interval.PreviewIssuerProof
import video.pose.core.interval.PreviewLease
import video.pose.core.interval.PreviewLeaseState

class HttpPreviewBackend(
    baseUrl: String,
    credential: () -> String,
    private val elapsedMs: () -> Long = SystemClock::elapsedRealtime,
    private val resultPollMs: Long = RESULT_POLL_MS,
    connection: (URL) -> HttpURLConnection = PoseApiConnection::open,
) {
    private val http = V2Http(baseUrl, credential, 5000, 5000, 6000L, connection)
    /**
     * `explicitNulls` and `encodeDefaults` make encoded bodies carry null and default-valued
     * fields instead of omitting them. Decoding the command reply and the capabilities response
     * uses the plain `Json` parser, not this instance.
     */
    private val json = Json {
        explicitNulls = true
        encodeDefaults = true
    }

    suspend fun supported(cameraId: String): Boolean {
        val path = "/previews/capabilities?cameraId=${http.query(cameraId)}"
        val response = http.execute("GET", path)
        if (response.status != 200) return false
        val root = Json.parseToJsonElement(response.body).jsonObject
        // Compares the raw JSON text, quotes included, so only a JSON string with exactly this
        // value passes. A missing field gives null and returns false.
        return root["protocolVersion"]?.toString() == "\"cmaf-preview-v1\""
    }

    suspend fun command(
        proof: PreviewIssuerProof,
        stored: (PreviewCommand) -> Unit = {},
    ): PreviewCommandReply? {
        val command = PreviewCommandWire.decode(proof.canonicalCommand)
        val started = elapsedMs()
        // For example, a ClosePreview gets 30000 + 5000 = 35000 ms and any other command gets
        // 15000 ms.
        val deadline = resultBudgetMs(command)
        val response = http.execute("POST", "/previews/commands", json.encodeToString(proof))
        // Null tells the caller the server lacks this protocol; `stored` is not invoked in that
        // case.
        if (response.status == 404 || response.status == 426) return null
        check(response.status in 200..299) { "preview submission refused" }
        // Runs only after the server accepted the submission and before polling, so the caller
        // learns of the command even if polling later throws.
        stored(command)
        while (elapsedMs() - started < deadline) {
            val sessionId = command.sessionId
            val query = "/previews/result?cameraId=${http.query(command.cameraId)}&" +
                "sessionId=${http.query(sessionId)}&previewId=${http.query(command.previewId)}&" +
                "commandId=${http.query(command.commandId)}"
            val result = http.execute("GET", query)
            if (result.status == 200) {
                val reply = PreviewControlWire.decodeReply(
                    Json.parseToJsonElement(result.body).jsonObject,
                )
                val state = reply.preview
                // Rejects a reply for another command or preview. It also rejects preview state
                // for a different camera, viewer or session; a reply without state is accepted.
                require(
                    reply.commandId == command.commandId && reply.previewId == command.previewId &&
                        (
                            state == null || state.cameraId == command.cameraId &&
                                state.viewerDeviceId == command.issuerDeviceId &&
                                state.sessionId == command.sessionId
                            ),
                )
                return reply
            }
            check(result.status == 202) { "preview result refused" }
            // Gives up before sleeping if the next poll could not start within budget. With a
            // 15000 ms budget and 500 ms polls, at 14600 ms elapsed 15100 >= 15000 throws at once.
            if (elapsedMs() - started + resultPollMs >= deadline) {
                throw IOException("preview result pending")
            }
            delay(resultPollMs)
        }
        throw IOException("preview result pending")
    }

    suspend fun pending(): List<PendingCommand> {
        // Captured before the request, so absolute expiries are measured from the earlier time and
        // can only fall early.
        val started = elapsedMs()
        val response = http.execute("GET", "/previews/pending")
        if (response.status == 404 || response.status == 426) return emptyList()
        check(response.status == 200)
        val parsed = json.decodeFromString<Pending>(response.body)
        require(parsed.entries.size <= 32)
        return parsed.entries.map {
            // Each expiry must lie in 1..30000 ms. With `started` 1000 and `expiresInMs` 10000,
            // `expiresElapsedMs` is 11000.
            require(it.expiresInMs in 1..CLOSE_EXPIRY_MS)
            PendingCommand(it.proof, started + it.expiresInMs)
        }
    }

    suspend fun result(proof: PreviewIssuerProof, reply: PreviewCommandReply) {
        // The reply object is stringified and sent as a string field beside the proof.
        val response = http.execute(
            "POST",
            "/previews/results",
            json.encodeToString(Result(proof, PreviewControlWire.encodeReply(reply).toString())),
        )
        check(response.status in 200..299)
    }

    suspend fun publish(
        lease: PreviewLease,
        revision: Long,
        now: CameraInstant,
    ) {
        // A lease that needs capture but carries another boot id is published as ended with
        // STOPPED and reason "process_restart".
        val published =
            if (lease.needsCapture && lease.cameraBootId != now.bootId) {
                lease.end(PreviewLeaseState.STOPPED, now, "process_restart")
            } else {
                lease
            }
        val response = http.execute(
            "PUT",
            "/previews/state",
            json.encodeToString(
                Publication(published, revision, now.elapsedMs),
            ),
        )
        check(response.status in 200..299)
    }

    @Serializable
    private data class Publication(val lease: PreviewLease, val cameraRevision: Long, val cameraElapsedMs: Long)

    @Serializable
    private data class Result(val proof: PreviewIssuerProof, val reply: String)

    @Serializable private data class Pending(val entries: List<PendingEntry>)
    @Serializable private data class PendingEntry(val proof: PreviewIssuerProof, val expiresInMs: Long)
    data class PendingCommand(val proof: PreviewIssuerProof, val expiresElapsedMs: Long)

    companion object {
        const val COMMAND_EXPIRY_MS = 10_000L
        const val CLOSE_EXPIRY_MS = 30_000L
        const val RESULT_GRACE_MS = 5_000L
        const val RESULT_POLL_MS = 500L
        fun resultBudgetMs(command: PreviewCommand): Long =
            (if (command is ClosePreview) CLOSE_EXPIRY_MS else COMMAND_EXPIRY_MS) + RESULT_GRACE_MS
    }
}
