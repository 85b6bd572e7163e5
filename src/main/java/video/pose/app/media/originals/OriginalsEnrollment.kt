package video.pose.app.media.originals

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import video.pose.core.cloud.PoseApiConnection

/**
 * Enrolls the namespace's device key: `POST {origin}/media/v4/devices {owner, publicKeySpki}`. The returned
 * bearer token is stored only when the response echoes the same owner and key.
 *
 * A `409` blocks the namespace ([OriginalsNamespace.block]); `revalidate = true` retries past a stored block.
 *
 * Network runs on [executor] within the caller's deadline, with [PoseApiConnection], redirects refused and
 * the response capped at [MAX_RESPONSE_BYTES].
 */
class OriginalsEnrollment(
    private val namespace: OriginalsNamespace,
    private val executor: Executor = Dispatchers.IO.asExecutor(),
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 15_000,
) {
    sealed interface Outcome {
        /** Enrolled on this call. */
        data object Enrolled : Outcome

        /** A bearer token is already stored for this namespace. */
        data object Already : Outcome

        /** Enrollment refused or blocked. */
        data class Blocked(val reason: String) : Outcome

        /** Not a failure: no enrollment record or origin. */
        data object NotConfigured : Outcome

        /** Transport or server failure; the next call tries again. */
        data class Failed(val code: String) : Outcome
    }

    /**
     * Enrolls within [deadlineMs]; running out of time yields [Outcome.Failed] with `deadline`.
     *
     * @param revalidate `true` ignores a stored enrollment block and retries; an already-enrolled
     *   credential is always kept.
     */
    suspend fun ensure(deadlineMs: Long = DEFAULT_DEADLINE_MS, revalidate: Boolean = false): Outcome =
        withTimeoutOrNull(deadlineMs) { attempt(revalidate) } ?: Outcome.Failed("deadline")

    private suspend fun attempt(revalidate: Boolean): Outcome {
        val config = namespace.load() ?: return Outcome.NotConfigured
        // Checked before the block so revalidate never replaces an existing credential.
        if (config.credential != null) return Outcome.Already
        if (!revalidate) config.enrollmentBlocked?.let { return Outcome.Blocked(it) }
        val base = config.origin ?: return Outcome.NotConfigured
        val body = buildJsonObject {
            put("owner", config.deviceId)
            put("publicKeySpki", config.publicSpkiBase64)
        }.toString().encodeToByteArray()
        val reply = post("$base/media/v4/devices", body) ?: return Outcome.Failed("io")
        return when {
            reply.status == 201 -> {
                val json = try {
                    // Invalid UTF-8 throws here and is reported as malformed_response, like
                    // unparsable JSON.
                    Json.parseToJsonElement(reply.body.decodeToString(throwOnInvalidSequence = true))
                } catch (error: Exception) {
                    null
                } as? JsonObject
                if (json == null) return Outcome.Failed("malformed_response")
                // A missing or non-string field reads as null, so it counts as a mismatch.
                if (json.text("owner") != config.deviceId ||
                    json.text("publicKeySpki") != config.publicSpkiBase64
                ) {
                    // The token only fits the identity we just enrolled.
                    return Outcome.Failed("identity_mismatch")
                }
                // A token that is absent or fails the TOKEN pattern is never stored.
                val token = json.text("token")?.takeIf { OriginalsNamespace.TOKEN.matches(it) }
                    ?: return Outcome.Failed("token_missing")
                namespace.storeCredential(token, config.enrollmentBlocked != null)
                Outcome.Enrolled
            }
            // The block is persisted, so later calls without revalidate return Blocked without any
            // network request.
            reply.status == 409 -> {
                namespace.block(OWNER_CLAIMED)
                Outcome.Blocked(OWNER_CLAIMED)
            }
            // Redirects are refused on the connection, so a 3xx arrives here as a plain status.
            reply.status in 300..399 -> Outcome.Failed("redirect")
            reply.status == TOO_LARGE -> Outcome.Failed("response_too_large")
            else -> Outcome.Failed("http_${reply.status}")
        }
    }

    private fun JsonObject.text(name: String): String? =
        (get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content

    private class Reply(val status: Int, val body: ByteArray)

    /** Cancellable: cancellation disconnects the open connection. */
    private suspend fun post(url: String, body: ByteArray): Reply? =
        suspendCancellableCoroutine { continuation ->
            val cancelled = AtomicBoolean(false)
            /**
             * Set as soon as the connection exists, so a cancellation arriving during
             * configuration or I/O can disconnect it.
             */
            val open = AtomicReference<HttpURLConnection?>(null)
            // Disconnect on the executor so the cancelling thread never blocks on socket teardown.
            continuation.invokeOnCancellation {
                cancelled.set(true)
                runCatching {
                    // runCatching keeps a rejecting executor from throwing out of the cancellation
                    // handler.
                    executor.execute {
                        open.get()?.let { connection -> runCatching { connection.disconnect() } }
                    }
                }
            }
            executor.execute {
                // If cancellation won the race, the continuation is already finished, so returning
                // without resuming is correct and no connection is opened.
                if (cancelled.get()) return@execute
                // Exceptions become a null reply (`Failed("io")`); other throwables fail the caller.
                val outcome = try {
                    val connection = PoseApiConnection.open(URL(url)).also(open::set)
                    try {
                        run request@{
                            connection.instanceFollowRedirects = false
                            connection.connectTimeout = connectTimeoutMs
                            connection.readTimeout = readTimeoutMs
                            connection.useCaches = false
                            connection.requestMethod = "POST"
                            connection.doOutput = true
                            connection.setRequestProperty("Content-Type", "application/json")
                            connection.setRequestProperty("Accept", "application/json")
                            // The body length is known up front, so it is sent with a fixed
                            // Content-Length instead of chunked.
                            connection.setFixedLengthStreamingMode(body.size)
                            if (cancelled.get()) return@request null
                            connection.connect()
                            if (cancelled.get()) return@request null  // disconnect already requested; don't write
                            connection.outputStream.use { output -> output.write(body) }
                            val status = connection.responseCode
                            // Bodies of non-201 replies are never read; only the status reaches
                            // the caller.
                            if (status != HttpURLConnection.HTTP_CREATED) Reply(status, ByteArray(0))
                            else read(connection, cancelled)?.let { Reply(status, it) } ?: Reply(TOO_LARGE, ByteArray(0))
                        }
                    } finally {
                        // Always disconnects, including after a successful read, since the body is
                        // already fully copied.
                        runCatching { connection.disconnect() }
                    }
                } catch (error: Exception) {
                    null  // io
                } catch (fatal: Throwable) {
                    // Only non-Exception throwables reach here; returning skips the second resume
                    // below.
                    continuation.resumeWithException(fatal)
                    return@execute
                }
                continuation.resume(outcome)
            }
        }

    /** `null` when the response exceeds [MAX_RESPONSE_BYTES]. */
    private fun read(connection: HttpURLConnection, cancelled: AtomicBoolean): ByteArray? {
        // A declared length beyond the cap is rejected up front; an unknown length (-1) is capped while reading.
        if (connection.contentLengthLong > MAX_RESPONSE_BYTES) return null
        val sink = ByteArrayOutputStream()
        connection.inputStream.use { input ->
            val buffer = ByteArray(1024)
            while (true) {
                val count = input.read(buffer)
                // The flag is checked after each read returns, so a cancelled call stops within
                // one read timeout at most; the IOException becomes a null reply, and resuming an
                // already cancelled continuation has no effect.
                if (cancelled.get()) throw IOException("cancelled")  // caller is gone: bounded exit
                if (count < 0) break
                // Checked before writing, so the sink never exceeds the cap; holding 4000 bytes
                // and reading 1024 more gives 5024 > 4096 and returns null.
                if (sink.size() + count > MAX_RESPONSE_BYTES) return null
                sink.write(buffer, 0, count)
            }
        }
        return sink.toByteArray()
    }

    companion object {
        const val DEFAULT_DEADLINE_MS = 30_000L

        const val MAX_RESPONSE_BYTES = 4096

        /** Block reason stored after a `409` conflict. */
        const val OWNER_CLAIMED = "owner_claimed"

        /** Sentinel status: the response (or its declared length) exceeded [MAX_RESPONSE_BYTES]. */
        private const val TOO_LARGE = -1
    }
}
