/*
 * Sends HTTP requests to one root URL, running each blocking HttpURLConnection call on a small
 * shared pool of daemon threads while the calling coroutine suspends under an overall deadline.
 * execute checks its arguments and hands off to blockingExecute, which builds the connection, sets
 * fixed and caller headers, writes an optional body, reads a size-capped response and packs the
 * status, text and selected response headers into Response. Long-poll connections are kept in a
 * shared set in the companion so cancelLongPolls can disconnect them from any thread. Companion
 * helpers turn a non-2xx Response or a transport failure into V2BackendException, taking a string
 * "code" field from a JSON error body when one is present.
 */
package video.pose.app.interval

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

import video.pose.app.media.HttpReplayManifest
import video.pose.app.service.PoseBattery
import video.pose.app.ui.AppLanguage
import video.pose.core.cloud.PoseApiConnection
import video.pose.core.interval.V2BackendException
import video.pose.core.region.EntryBase

/** HTTP transport bound to one root URL. */
internal class V2Http(
    baseUrl: String,
    private val credential: () -> String,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 30_000,
    private val deadlineMs: Long = connectTimeoutMs.toLong() + readTimeoutMs,
    private val connectionFactory: (URL) -> HttpURLConnection = PoseApiConnection::open,
    lane: Executor = calls,
    private val countdownProtocol: Boolean = false,
    private val extraHeaders: Map<String, String> = emptyMap(),
    private val strictUtf8: Boolean = false,
    private val anonymous: Boolean = false,
    private val longPoll: Boolean = false,
    private val noCache: Boolean = false,
    slowLane: Boolean = false,
) {
        // Slow calls (schedule templates) run on their own pool and never take the four control threads.
        private val lane: Executor = if (slowLane) slowCalls else lane
        val root = baseUrl.trimEnd('/')

        /**
         * Construction fails with IllegalArgumentException unless the root uses http or https and
         * both timeouts are positive; the deadline must be 1 to 120000 ms, and with the defaults
         * it is 15000 + 30000 = 45000.
         */
        init {
            require(root.startsWith("https://") || root.startsWith("http://"))
            require(connectTimeoutMs > 0 && readTimeoutMs > 0 && deadlineMs in 1..120_000)
        }

        /**
         * Form-encodes the value, then turns the plus that form encoding uses for spaces into %20,
         * so "a b+c" becomes "a%20b%2Bc"; a literal plus was already encoded as %2B and is left
         * alone.
         */
        fun query(value: String): String =
            URLEncoder.encode(value, "UTF-8").replace("+", "%20")

        /**
         * Performs the blocking request on one bounded daemon lane and abandons
         * the coroutine on deadline/cancellation without killing that lane.
         */
        suspend fun execute(
            method: String,
            path: String,
            body: String? = null,
            successLimit: Int = 4 * 1024 * 1024,
            errorLimit: Int = 16 * 1024,
            headers: Map<String, String> = emptyMap(),
            bytes: ByteArray? = null,
            contentType: String = "application/json",
            replayable: Boolean = true,
            parseLimit: Int = successLimit,
        ): Response {
            // body and bytes are alternatives and passing both fails; body is converted to UTF-8
            // only when bytes is null.
            require(body == null || bytes == null)
            // Paths must be absolute and not protocol-relative.
            require(path.startsWith("/") && !path.startsWith("//"))
            require(parseLimit > 0 && errorLimit > 0)
            // withTimeoutOrNull returns null once deadlineMs passes, and the elvis below turns
            // that into SocketTimeoutException; the worker keeps running its blocking call, and
            // its later resume is skipped because caller.isActive is then false. A long poll given
            // up on (cancelled or past the deadline) is disconnected instead: left waiting on the
            // server, it would hold a thread of its lane for the rest of its wait.
            return withTimeoutOrNull(deadlineMs) {
                suspendCancellableCoroutine { caller ->
                    val opened = AtomicReference<HttpURLConnection>()
                    if (longPoll) caller.invokeOnCancellation { opened.get()?.disconnect() }
                    try {
                        // The pool's SynchronousQueue holds no backlog, so when all four workers
                        // are busy, execute throws RejectedExecutionException, which reaches the
                        // caller as an IOException instead of the call waiting.
                        lane.execute {
                            try {
                                // The abandoned lambda lets blockingExecute check, after the
                                // response is read, whether the caller has gone, in which case the
                                // connection is disconnected instead of kept open.
                                val r = blockingExecute(method, path, bytes ?: body?.toByteArray(Charsets.UTF_8),
                                    parseLimit, errorLimit, headers, contentType, replayable, { !caller.isActive }, opened::set)
                                // A pooled worker must not retain replay state
                                // across calls.
                                HttpReplayManifest.Lane.releaseCurrent()
                                // Resuming only while active avoids resuming a continuation that
                                // was already cancelled or timed out.
                                if (caller.isActive) caller.resume(r)
                            } catch (t: Exception) {
                                HttpReplayManifest.Lane.releaseCurrent()
                                // Exceptions are passed to the caller unchanged; only Exception is
                                // caught, so an Error is not delivered to the caller.
                                if (caller.isActive) caller.resumeWithException(t)
                            }
                        }
                    } catch (_: RejectedExecutionException) {
                        caller.resumeWithException(IOException("control HTTP outstanding call limit"))
                    }
                }
            } ?: throw SocketTimeoutException("control HTTP caller deadline exceeded")
        }

        internal fun blockingExecute(
            method: String,
            path: String,
            body: ByteArray?,
            successLimit: Int,
            errorLimit: Int,
            headers: Map<String, String> = emptyMap(),
            contentType: String = "application/json",
            replayable: Boolean = true,
            abandoned: () -> Boolean = { false },
            opened: (HttpURLConnection) -> Unit = {},
        ): Response {
            // Anonymous instances send no Authorization header; otherwise a blank credential fails
            // before any connection is opened.
            val token = if (anonymous) null
            else credential().takeIf { it.isNotBlank() }
                ?: throw IllegalArgumentException("missing device credential")
            // The joined URL goes through EntryBase.resolve before opening, and the resolved value
            // is the one later reported to EntryBase.failed.
            val url = EntryBase.resolve(root + path)
            val connection = connectionFactory(URL(url))
            // Redirects are not followed, so a 3xx comes back as its own status, and its body is
            // read from the error stream under errorLimit.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.requestMethod = method
            if (countdownProtocol) connection.setRequestProperty("X-Pose-Target-Protocol", "target-filtering-v1")
            connection.setRequestProperty("X-Pose-Lang", AppLanguage.lang)
            if (noCache) connection.setRequestProperty("Cache-Control", "no-cache")
            // setRequestProperty replaces any earlier value, so per-call headers override instance
            // extras, and Authorization, Accept and the protocol headers set afterwards override
            // both.
            for ((name, value) in extraHeaders) connection.setRequestProperty(name, value)
            for ((name, value) in headers) connection.setRequestProperty(name, value)
            if (token != null)
                connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-Pose-Control-Protocol", "recording-intervals-v4")
            if (countdownProtocol)
                connection.setRequestProperty("X-Pose-Countdown-Protocol", "countdown-short-v1")
            // Only long-poll connections are registered so they can be cancelled.
            if (longPoll) { polls.add(connection); opened(connection) }
            // clean becomes true only after the response body has been fully read, so any
            // exception before that point leaves it false and the finally block disconnects.
            var clean = false
            try {
                try {
                    // A long poll given up on before it was opened is not sent.
                    if (longPoll && abandoned()) throw IOException("long poll given up")
                    if (body != null) {
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", contentType)
                        // Only one-use uploads may avoid a JDK rewind copy.
                        // A retryable payload must remain resettable until the
                        // stream is closed.
                        if (!replayable) connection.setFixedLengthStreamingMode(body.size)
                        // Writing inside use closes the output stream before the status is
                        // requested.
                        connection.outputStream.use { it.write(body) }
                    }
                    // Reading responseCode sends the request and reads the status line, so connect
                    // or write IOExceptions are reported to EntryBase.failed with the URL and
                    // rethrown; errors while reading the body are not reported there.
                    connection.responseCode
                } catch (t: IOException) { EntryBase.failed(url, t); throw t }
                val status = connection.responseCode
                // A 2xx response is read from inputStream under successLimit and anything else
                // from errorStream under errorLimit; for example, a 404 with a 20 KB body and the
                // default 16 KB limit throws BodyTooLarge(false, 16384).
                val success = status in 200..299
                val text = readBounded(connection, success, if (success) successLimit else errorLimit)
                clean = true
                // The reported response size is text.length, a count of decoded characters rather
                // than bytes.
                PoseBattery.http(method, path, body?.size ?: 0, text.length)
                // Both review headers are matched case-insensitively across all header names and
                // kept only when exactly one value exists in total; no value or several values
                // give null.
                return Response(
                    status,
                    text,
                    connection.getHeaderField("X-Pose-Control-Protocol"),
                    connection.getHeaderField("X-Pose-Countdown-Protocol"),
                    connection.headerFields.orEmpty().filterKeys { it.equals("X-Pose-Review-Output", ignoreCase = true) }.values.flatMap { it.orEmpty() }.singleOrNull(),
                    connection.headerFields.orEmpty().filterKeys { it.equals("X-Pose-Review-Principal", ignoreCase = true) }.values.flatMap { it.orEmpty() }.singleOrNull(),
                    connection.getHeaderField("ETag"),
                )
            } finally {
                // Removal sits in finally so the shared set never keeps a finished connection,
                // even when the request threw.
                if (longPoll) polls.remove(connection)
                // Unclean exits and abandoned callers tear the connection down;
                // otherwise it stays open for pooling.
                if (!clean || abandoned()) connection.disconnect()
            }
        }

        /** Streams and enforces the byte cap instead of trusting Content-Length. */
        private fun readBounded(connection: HttpURLConnection, success: Boolean, limit: Int): String {
            // A null stream, such as an error status with no body, yields an empty string.
            val stream = (if (success) connection.inputStream else connection.errorStream) ?: return ""
            return stream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The check runs before writing, so the cap is exact: with limit 100 and 90
                    // bytes held, a 16-byte read throws even if the stream would end next.
                    if (output.size() + read > limit) throw BodyTooLarge(success, limit)
                    output.write(buffer, 0, read)
                }
                // In lenient mode invalid byte sequences are replaced during decoding; strict mode
                // decodes with REPORT, so any malformed input becomes MalformedBody.
                if (!strictUtf8) return output.toString(Charsets.UTF_8.name())
                try {
                    Charsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(output.toByteArray()))
                        .toString()
                } catch (_: CharacterCodingException) {
                    throw MalformedBody()
                }
            }
        }

        /**
         * success tells the catcher whether the oversized body was a 2xx body or an error body.
         */
        internal class BodyTooLarge(val success: Boolean, limit: Int) :
            IOException("v2 response exceeds $limit bytes")

        internal class MalformedBody : IOException("v2 response is not UTF-8")

        /**
         * status and body come from blockingExecute; the optional fields are the raw response
         * header values, null when absent.
         */
        internal data class Response(
            val status: Int,
            val body: String,
            val protocolVersion: String?,
            val countdownProtocol: String? = null,
            val reviewOutput: String? = null,
            val reviewPrincipal: String? = null,
            val etag: String? = null,
        )

        companion object {
            /** Disconnects every registered long-poll connection. */
            fun cancelLongPolls() {
                // Iterating over a copy keeps concurrent removals by finishing requests from
                // disturbing the loop (the set's own toArray copies safely while it changes), and a
                // failing disconnect does not stop the others.
                for (connection in polls.toTypedArray()) runCatching { connection.disconnect() }
            }

            private val polls = ConcurrentHashMap.newKeySet<HttpURLConnection>()
            /**
             * Ignoring unknown keys and parsing leniently let error bodies with extra fields or
             * loose syntax still yield a code.
             */
            private val errorJson = Json { ignoreUnknownKeys = true; isLenient = true }

            fun toBackendException(response: Response) =
                V2BackendException(response.status, parseCode(response.body))

            /**
             * Status 0 with no code is used for failures where no HTTP response was obtained.
             */
            fun transportException(): V2BackendException = V2BackendException(0, null)

            /**
             * No core threads and at most four; idle threads exit after 30 s. Direct handoff plus
             * AbortPolicy reject a fifth concurrent call, and daemon threads do not keep the JVM
             * alive.
             */
            private val calls = ThreadPoolExecutor(
                0,
                4,
                30L,
                TimeUnit.SECONDS,
                SynchronousQueue(),
                ThreadFactory { task -> Thread(task, "pose-control-http").apply { isDaemon = true } },
                ThreadPoolExecutor.AbortPolicy(),
            )

            private val slowCalls = ThreadPoolExecutor(
                0, 4, 30L, TimeUnit.SECONDS, SynchronousQueue(),
                ThreadFactory { task -> Thread(task, "pose-slow-http").apply { isDaemon = true } },
                ThreadPoolExecutor.AbortPolicy(),
            )

            /**
             * Returns the top-level "code" only when the body is a JSON object whose code is a
             * string; a number, a missing key, a non-object or unparseable text gives null.
             */
            private fun parseCode(body: String): String? = try {
                (errorJson.parseToJsonElement(body).jsonObject["code"] as? JsonPrimitive)
                    ?.takeIf { it.isString }?.content
            } catch (_: Throwable) { null }
        }
    }
