/*
 * Implements the interval command backend over HTTP: submit sends an issuer proof with PUT
 * /commands, pending reads a page of pending commands, and get looks up one command by key. Every
 * request passes through execute, which checks the protocol headers; call then rejects non-2xx
 * statuses, and decode parses bodies with strict JSON. Bad bodies or failed checks become
 * client_invalid_response errors. For a BeginInterval issued by this device, submit may attach a
 * review creation header. That header is resolved on a separate worker lane within a short timeout
 * and is only sent while the principal still matches.
 */
package video.pose.app.interval

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import video.pose.app.album.review.ReviewPrincipal
import video.pose.app.album.review.ReviewRunKey
import video.pose.app.chat.state.AccountCommitFence
import video.pose.app.media.HttpReplayManifest
import video.pose.core.interval.BackendCommandView
import video.pose.core.interval.BeginInterval
import video.pose.core.interval.IntervalCommandBackend
import video.pose.core.interval.IntervalCommandKey
import video.pose.core.interval.IntervalCommandWire
import video.pose.core.interval.IntervalIssuerProof
import video.pose.core.interval.PendingPage
import video.pose.core.interval.V2BackendException
import video.pose.core.interval.V2Json

internal class HttpV2CommandBackend(
    private val baseUrl: String,
    private val localDeviceId: String,
    private val credential: () -> String,
    internal val connectTimeoutMs: Int = 15_000,
    internal val readTimeoutMs: Int = 30_000,
    private val countdownProtocol: Boolean = false,
    stageE: Boolean = false,
    private val recordingHeader: (suspend (ReviewRunKey) -> String?)? = null,
    private val recordingHeaderPrincipal: (() -> ReviewPrincipal?)? = null,
    private val recordingHeaderTimeoutMs: Long = 250,
) : IntervalCommandBackend {
    /**
     * Protocol names that pending pages are checked against: the base v4 name always, two
     * countdown names when countdownProtocol is set, and the e1 name when stageE is set.
     */
    private val protocols = buildSet {
        add("recording-intervals-v4")
        if (countdownProtocol) {
            add("recording-intervals-v4-countdown-short")
            add("recording-intervals-v4-target")
        }
        if (stageE) add("recording-intervals-e1")
    }
    /**
     * With stageE on, every request carries the camera protocol header; otherwise no extra headers
     * are added.
     */
    private val commandHeaders = if (stageE)
        mapOf("X-Pose-Camera-Protocol" to "camera-authority-v1") else emptyMap()
    /**
     * Shared transport for all requests, except a submit that resolved a creation header.
     */
    private val http = V2Http(
        baseUrl = baseUrl, credential = credential,
        connectTimeoutMs = connectTimeoutMs, readTimeoutMs = readTimeoutMs,
        countdownProtocol = countdownProtocol, extraHeaders = commandHeaders,
    )

    init {
        // Rejects a blank device id or a header timeout outside 1 to 2000 ms with
        // IllegalArgumentException.
        require(localDeviceId.isNotBlank() && recordingHeaderTimeoutMs in 1L..2_000L)
    }

    override suspend fun submit(proof: IntervalIssuerProof): BackendCommandView {
        // Checked before and after header resolution so a cancelled caller never reaches the PUT.
        currentCoroutineContext().ensureActive()
        val body = V2Json.strict.encodeToString(SubmitRequest.serializer(), SubmitRequest(proof))
        val creation = creationHeader(proof)
        currentCoroutineContext().ensureActive()
        // A dedicated transport is built only when a creation header exists, so the shared one
        // never carries it.
        val transport = if (creation == null) http else V2Http(
            baseUrl = baseUrl, credential = credential,
            connectTimeoutMs = connectTimeoutMs, readTimeoutMs = readTimeoutMs,
            countdownProtocol = countdownProtocol,
            // Entries are rebuilt on every read, so the creation header is only sent
            // while the current principal still matches the one it was issued for.
            extraHeaders = object : AbstractMap<String, String>() {
                override val entries: Set<Map.Entry<String, String>>
                    get() = (commandHeaders + (if (principal() == creation.principal)
                        mapOf("X-Pose-Review-Creation" to creation.header) else emptyMap())).entries
            },
        )
        return decode(call("PUT", "/commands", body, transport),
            BackendCommandView.serializer())
    }

    /**
     * A throwing principal provider counts as no principal, which suppresses the creation header.
     */
    private fun principal(): ReviewPrincipal? = try {
        recordingHeaderPrincipal?.invoke()
    } catch (_: Exception) {
        null
    }

    private data class CreationHeader(val principal: ReviewPrincipal, val header: String)

    /**
     * Returns null, meaning submit goes out without the header, when there is no resolver or
     * principal provider, or the thread holds the account commit fence monitor. It also returns
     * null when the command is not a decodable BeginInterval issued by this device, or the
     * principal is missing or belongs to another device.
     */
    private suspend fun creationHeader(proof: IntervalIssuerProof): CreationHeader? {
        val resolver = recordingHeader ?: return null
        if (recordingHeaderPrincipal == null || Thread.holdsLock(AccountCommitFence.monitor)) return null
        val command = runCatching { IntervalCommandWire.decode(proof.canonicalCommand) }
            .getOrNull() as? BeginInterval ?: return null
        if (command.issuerDeviceId != localDeviceId) return null
        val principal = principal() ?: return null
        if (principal.deviceId != localDeviceId) return null
        /**
         * The run key combines the plan's rider device with the command's session and run ids.
         */
        val key = ReviewRunKey(
            command.plan.riderDeviceId,
            command.sessionId,
            command.runId,
        )
        /**
         * The resolver runs inside runBlocking on the worker lane under hostJob. Cancelling the
         * wait, including by timeout, cancels hostJob and so the resolver. For example, with the
         * default 250 ms timeout, a resolver needing 300 ms yields null and the submit proceeds
         * without the header.
         */
        val header = withTimeoutOrNull(recordingHeaderTimeoutMs) {
            val hostJob = Job()
            suspendCancellableCoroutine<String?> { continuation ->
                continuation.invokeOnCancellation { hostJob.cancel() }
                try {
                    HEADER_WORKER.execute {
                        val value = try {
                            runBlocking(hostJob) { resolver(key) }
                        } catch (_: Exception) {
                            null
                        } finally {
                            // Cancels anything the resolver left running under hostJob once it
                            // returns or fails.
                            hostJob.cancel()
                        }
                        // Runs on the worker thread after every resolution, whether it succeeded
                        // or failed, before the waiting coroutine is resumed.
                        HttpReplayManifest.Lane.releaseCurrent()
                        // The isActive guard skips resuming a continuation that was already
                        // cancelled.
                        if (continuation.isActive) continuation.resume(value)
                    }
                } catch (_: Exception) {
                    hostJob.cancel()
                    if (continuation.isActive) continuation.resume(null)
                }
            }
        } ?: return null
        currentCoroutineContext().ensureActive()
        /**
         * The principal must be unchanged since resolution, and the header must be 1 to 8192
         * characters from [A-Za-z0-9_-]. So "run_1-a" is kept while "run=1" is dropped.
         */
        return if (principal() == principal && header.isNotEmpty() && header.length <= 8192 &&
            HEADER.matches(header)) CreationHeader(principal, header) else null
    }

    override suspend fun pending(after: Long, limit: Int): PendingPage {
        // Requires a non-negative cursor and a page size of 1 to 128.
        require(after >= 0 && limit in 1..128)
        val response = call("GET", "/pending?after=$after&limit=$limit")
        val page = decode(response, PendingPage.serializer())
        // A page that fails validation becomes client_invalid_response with the HTTP status;
        // cancellation passes through unchanged.
        return try {
            page.requireValidFor(localDeviceId, after, limit, protocols)
            page
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            throw V2BackendException(response.status, "client_invalid_response")
        }
    }

    override suspend fun get(key: IntervalCommandKey): BackendCommandView? {
        // Each value is escaped by http.query, and runId is left out when null.
        val query = buildString {
            append("/commands?sessionId=").append(http.query(key.sessionId))
            key.runId?.let { append("&runId=").append(http.query(it)) }
            append("&commandId=").append(http.query(key.commandId))
        }
        // Uses execute rather than call so a 404 can be inspected before it is turned into an
        // error.
        val response = execute("GET", query)
        if (response.status == 404) {
            val error = V2Http.toBackendException(response)
            // Only the unknown_command code means the command is absent; any other 404 is thrown.
            if (error.code == "unknown_command") return null
            throw error
        }
        if (response.status !in 200..299) throw V2Http.toBackendException(response)
        return decode(response, BackendCommandView.serializer())
    }

    private suspend fun execute(
        method: String,
        path: String,
        body: String? = null,
        transport: V2Http = http,
    ): V2Http.Response {
        // Cancellation is rethrown before IOException is mapped, so it is never reported as a
        // transport failure.
        val response = try {
            transport.execute(method, path, body)
        } catch (error: CancellationException) {
            throw error
        } catch (_: IOException) {
            throw V2Http.transportException()
        }
        // The version check applies to every status, error responses included.
        if (response.protocolVersion != "recording-intervals-v4") {
            throw V2BackendException(response.status, "client_invalid_response")
        }
        // The countdown header is required only on 2xx responses, and only when countdownProtocol
        // is on.
        if (countdownProtocol && response.status in 200..299 &&
            response.countdownProtocol != "countdown-short-v1") {
            throw V2BackendException(response.status, "client_invalid_response")
        }
        return response
    }

    private suspend fun call(
        method: String,
        path: String,
        body: String? = null,
        transport: V2Http = http,
    ): V2Http.Response {
        val response = execute(method, path, body, transport)
        if (response.status !in 200..299) throw V2Http.toBackendException(response)
        return response
    }

    /**
     * Any parse failure, including unknown keys under strict JSON, becomes client_invalid_response
     * with the response status.
     */
    private fun <T> decode(response: V2Http.Response, serializer: KSerializer<T>): T =
        try {
            V2Json.strict.decodeFromString(serializer, response.body)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            throw V2BackendException(response.status, "client_invalid_response")
        }

    /**
     * The PUT body wraps the proof under a single proof field.
     */
    @Serializable
    private data class SubmitRequest(val proof: IntervalIssuerProof)

    private companion object {
        private val HEADER = Regex("[A-Za-z0-9_-]+")
        /**
         * Single named lane on which every creation header resolver runs.
         */
        private val HEADER_WORKER = HttpReplayManifest.Lane("pose-local-creation-header")
    }
}
