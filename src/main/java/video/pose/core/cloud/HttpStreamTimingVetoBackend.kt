package video.pose.core.cloud

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * [StreamTimingVetoBackend] over `HttpURLConnection`: one bounded `PUT
 * /originals/streams/<id>/timing-veto`, authenticated by a bearer credential sent in a
 * request header. Redirects are not followed and response bodies are read only up to
 * [MAX_RESPONSE_BYTES].
 *
 * A 2xx whose body reports `ACCEPTED` for the same stream maps to
 * [StreamTimingVetoAnswer.Accepted], a 400 to [StreamTimingVetoAnswer.Refused] (with its
 * sanitized `code`), a 403 with code `wrong_camera` to [StreamTimingVetoAnswer.WrongCamera],
 * 401 and any other 403 to [OriginalsAuthException], 404/405/413/501 to
 * [StreamTimingVetoAnswer.Refused], and everything else — another status, transport
 * failure, cancellation, or an oversize/undecodable body — to [OriginalsBackendException].
 *
 * @param baseUrl Base URL of the API; trailing slashes are trimmed.
 * @param credential Read per request.
 * @param executor Runs the blocking network I/O.
 */
class HttpStreamTimingVetoBackend(
    baseUrl: String,
    private val credential: () -> String,
    private val executor: Executor = Dispatchers.IO.asExecutor(),
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 30_000,
) : StreamTimingVetoBackend {
    private val baseUrl: String = baseUrl.trimEnd('/')

    override suspend fun put(streamId: String, body: String): StreamTimingVetoAnswer {
        val bytes = body.encodeToByteArray()
        // The limit counts UTF-8 bytes, not characters. For example, 1024 two-byte characters make
        // 2048 bytes and pass. An oversize body is refused without any network call.
        if (bytes.size > 2048) return StreamTimingVetoAnswer.Refused("request_too_large")
        return suspendCancellableCoroutine { cont ->
            val cancelled = AtomicBoolean(false)
            val open = AtomicReference<HttpURLConnection?>(null)
            cont.invokeOnCancellation {
                cancelled.set(true)
                // The disconnect is handed to the executor rather than run on the cancelling
                // thread, and it aborts a connect or read that is blocking. runCatching absorbs an
                // executor that rejects the task.
                runCatching { executor.execute { open.get()?.let { runCatching { it.disconnect() } } } }
            }
            executor.execute {
                // If cancellation came first, no connection is opened. The continuation is already
                // cancelled, so it needs no resume.
                if (cancelled.get()) return@execute
                val outcome: Result<StreamTimingVetoAnswer> = try {
                    val connection = PoseApiConnection.open(URL(baseUrl + path(streamId))).also { open.set(it) }
                    try {
                        Result.success(exchange(connection, streamId, bytes, cancelled))
                    } finally {
                        // Runs on success and on every failure, so the connection is never left
                        // open.
                        runCatching { connection.disconnect() }
                    }
                } catch (e: OriginalsAuthException) {
                    Result.failure(e)
                } catch (e: OriginalsBackendException) {
                    Result.failure(e)
                } catch (e: Exception) {
                    // The narrower catches run first so that codes thrown by exchange survive. Any
                    // other Exception, such as a timeout or a bad URL, becomes "io", and an Error
                    // is passed on unchanged.
                    Result.failure(OriginalsBackendException("io"))
                } catch (t: Throwable) {
                    Result.failure(t)
                }
                // Resuming a continuation that was cancelled meanwhile is ignored, so a late
                // result is dropped.
                outcome.onSuccess { cont.resume(it) }.onFailure { cont.resumeWithException(it) }
            }
        }
    }

    private fun exchange(
        c: HttpURLConnection,
        streamId: String,
        body: ByteArray,
        cancelled: AtomicBoolean,
    ): StreamTimingVetoAnswer {
        c.instanceFollowRedirects = false
        c.connectTimeout = connectTimeoutMs
        c.readTimeout = readTimeoutMs
        c.useCaches = false
        c.requestMethod = "PUT"
        c.setRequestProperty("Authorization", "Bearer ${credential()}")
        c.setRequestProperty("Accept", "application/json")
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        // Fixed-length streaming must be set before connect. It sends Content-Length instead of
        // buffering or chunking.
        c.setFixedLengthStreamingMode(body.size)
        if (cancelled.get()) throw OriginalsBackendException("cancelled")
        c.connect()
        if (cancelled.get()) throw OriginalsBackendException("cancelled")
        c.outputStream.use { it.write(body) }
        val status = c.responseCode
        return when (status) {
            // Any 2xx must carry a body reporting ACCEPTED for this same stream;
            // anything else is a malformed response.
            in 200..299 -> {
                val answer = parse(read(c.inputStream, cancelled)) ?: throw malformed()
                when {
                    text(answer, "status") != "ACCEPTED" || text(answer, "streamId") != streamId -> throw malformed()
                    else -> StreamTimingVetoAnswer.Accepted
                }
            }
            // Validation refusal. Only its short `code` is kept, reduced to letters,
            // digits and underscores and capped at 48 characters.
            400 -> {
                // For example, a code of "bad-field!" is kept as "badfield" and gives
                // "http_400:badfield".
                val code = lenient(c, cancelled)?.let { text(it, "code") }
                    ?.filter { it.isLetterOrDigit() || it == '_' }?.take(48)
                StreamTimingVetoAnswer.Refused(if (code.isNullOrEmpty()) "http_400" else "http_400:$code")
            }
            // A 403 is either the `wrong_camera` restriction or a refused credential.
            403 -> when (lenient(c, cancelled)?.let { text(it, "code") }) {
                "wrong_camera" -> StreamTimingVetoAnswer.WrongCamera
                else -> throw OriginalsAuthException("device credential refused (403)")
            }
            401 -> throw OriginalsAuthException("device credential refused (401)")
            // These statuses are reported as a refusal of the veto rather than a failure.
            404, 405, 413, 501 -> StreamTimingVetoAnswer.Refused("http_$status")
            in 300..399 -> throw OriginalsBackendException("redirect")
            else -> throw OriginalsBackendException("http_$status")
        }
    }

    private fun malformed(): OriginalsBackendException =
        OriginalsBackendException("malformed_response")

    /** The string value of [name] in [o], or null when it is absent or not a string. */
    private fun text(o: JsonObject, name: String): String? =
        (o[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * errorStream is null when the error response has no body. The caller then falls back to its
     * default.
     */
    private fun lenient(c: HttpURLConnection, cancelled: AtomicBoolean): JsonObject? =
        c.errorStream?.let { stream -> parse(read(stream, cancelled)) }

    private fun parse(bytes: ByteArray): JsonObject? =
        try {
            // Invalid UTF-8 is rejected rather than replaced, and valid JSON that is not an object
            // yields null.
            Json.parseToJsonElement(bytes.decodeToString(throwOnInvalidSequence = true)) as? JsonObject
        } catch (e: Exception) {
            null
        }

    private fun read(stream: InputStream, cancelled: AtomicBoolean): ByteArray {
        val out = ByteArrayOutputStream()
        stream.use { input ->
            val chunk = ByteArray(4096)
            while (true) {
                val n = input.read(chunk)
                // Checked after every chunk so that a cancelled exchange stops reading.
                if (cancelled.get()) throw OriginalsBackendException("cancelled")
                if (n < 0) break
                // The cap is inclusive: a 16384-byte body is accepted and a 16385-byte one is
                // rejected.
                if (out.size() + n > MAX_RESPONSE_BYTES) throw OriginalsBackendException("response_too_large")
                out.write(chunk, 0, n)
            }
        }
        return out.toByteArray()
    }

    companion object {
        /** Bounds a hostile or broken server's response body. */
        const val MAX_RESPONSE_BYTES = 16 * 1024

        /** The request path; the stream id is URL-encoded with spaces as `%20`. */
        fun path(streamId: String): String {
            // Form encoding turns a space into '+', which a path would keep literally. A slash is
            // encoded too, so "a b/c" becomes the single segment "a%20b%2Fc".
            val encoded = URLEncoder.encode(streamId, "UTF-8").replace("+", "%20")
            return "/originals/streams/$encoded/timing-veto"
        }
    }
}
