package video.pose.core.cloud

import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.withContext
import video.pose.core.cloud.OriginalPutOutcome.ALREADY_EXISTS
import video.pose.core.cloud.OriginalPutOutcome.AUTH_REFUSED
import video.pose.core.cloud.OriginalPutOutcome.REFUSED
import video.pose.core.cloud.OriginalPutOutcome.RETRYABLE
import video.pose.core.cloud.OriginalPutOutcome.STORED

/**
 * Provider-agnostic [OriginalObjectStore] that writes through a one-object
 * grant instead of a cloud SDK.
 *
 * The grant carries the URL and headers of a single-object write; the bytes
 * are streamed directly to that URL with a plain HTTP PUT.
 *
 * The caller owns the retry policy. This class only classifies, through
 * [Companion.outcome].
 *
 * On cancellation the connection is disconnected, the request is still
 * awaited until it folds into one outcome, and the cancellation is rethrown.
 */
class GrantObjectStore(
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() },
    private val executor: Executor = Dispatchers.IO.asExecutor(),
    private val connectTimeoutMs: Int = 15000,
    private val readTimeoutMs: Int = 30000,
    private val open: (url: String) -> HttpURLConnection =
        { url -> URL(url).openConnection() as HttpURLConnection },
) : OriginalObjectStore {

    override suspend fun put(
        objectKey: String,
        bytes: ByteArray,
        sha256Hex: String,
        scope: OriginalWriteScope,
    ): OriginalPutResult {
        refusal(objectKey, bytes, scope)?.let { return it }
        // refusal returns null only for an OriginalUploadGrant, so this cast holds.
        val grant = scope as OriginalUploadGrant
        val started = AtomicBoolean(false)
        val cancelled = AtomicBoolean(false)
        val connection = AtomicReference<HttpURLConnection?>(null)
        val finished = CompletableDeferred<OriginalPutResult>()

        // If cancellation lands before this task runs, no connection is opened; the result only
        // releases the wait on the cancel path, which rethrows anyway.
        executor.execute {
            if (cancelled.get()) {
                finished.complete(OriginalPutResult(RETRYABLE, "cancelled"))
                return@execute
            }
            started.set(true)
            try {
                finished.complete(send(grant, bytes, cancelled, connection))
            } catch (fatal: Throwable) {
                finished.completeExceptionally(fatal)
            }
        }

        return try {
            finished.await()
        } catch (e: CancellationException) {
            cancelled.set(true)
            // Disconnect on the executor so a request already in flight is
            // unblocked.
            runCatching { executor.execute { connection.get()?.let { runCatching { it.disconnect() } } } }
            // Wait for the request to fold into its outcome; an Error it
            // ended with is rethrown in place of the cancellation.
            val failure = withContext(NonCancellable) {
                // A failure that is not an Error, such as a stray exception, is dropped and the
                // cancellation wins.
                runCatching { finished.await() }.exceptionOrNull()
            }
            if (failure is Error) {
                throw failure
            }
            throw e
        }
    }

    private fun refusal(
        objectKey: String,
        bytes: ByteArray,
        scope: OriginalWriteScope,
    ): OriginalPutResult? =
        when {
            // Type is checked first so the later cases can use the grant's members.
            scope !is OriginalUploadGrant ->
                OriginalPutResult(REFUSED, "scope_type")
            !scope.hostAllowed() ->
                OriginalPutResult(AUTH_REFUSED, "host_not_allowed")
            !scope.coversObject(objectKey) ->
                OriginalPutResult(REFUSED, "key_outside_grant")
            bytes.isEmpty() ->
                OriginalPutResult(REFUSED, "empty_body")
            // Checked before any network work.
            scope.expiresAtEpochMs <= nowEpochMs() ->
                OriginalPutResult(AUTH_REFUSED, "grant_expired")
            else -> null
        }

    private fun send(
        grant: OriginalUploadGrant,
        bytes: ByteArray,
        cancelled: AtomicBoolean,
        slot: AtomicReference<HttpURLConnection?>,
    ): OriginalPutResult {
        val c = try {
            open(grant.url)
        } catch (e: Exception) {
            return OriginalPutResult(RETRYABLE, "io")
        }
        // Published so the cancel path can disconnect a request that is blocked in write or read.
        slot.set(c)
        return try {
            // A redirect would send the bytes to a host that hostAllowed never checked; a 3xx
            // instead falls through outcome to REFUSED.
            c.instanceFollowRedirects = false
            c.connectTimeout = connectTimeoutMs
            c.readTimeout = readTimeoutMs
            c.useCaches = false
            c.requestMethod = "PUT"
            c.doOutput = true
            for ((name, value) in grant.headers) {
                c.setRequestProperty(name, value)
            }
            // Default the content type when the grant sets none.
            if (grant.headers.keys.none { it.equals("content-type", ignoreCase = true) }) {
                c.setRequestProperty("Content-Type", "application/octet-stream")
            }
            // Fixed-length streaming keeps the stack from buffering the
            // whole body to size it.
            c.setFixedLengthStreamingMode(bytes.size)
            // The cancel path may disconnect before the slot at 121 is filled; this check stops
            // the body from being sent in that window.
            if (cancelled.get()) {
                return OriginalPutResult(RETRYABLE, "cancelled")
            }
            c.outputStream.use { it.write(bytes) }
            val status = c.responseCode
            val code = c.getHeaderField("x-ms-error-code")
                ?.takeIf { ERROR_CODE.matches(it) }
            // Drain the response body; a failure here does not change the outcome.
            runCatching {
                // For a status of 400 or more, inputStream throws, so the error stream is drained
                // instead.
                val stream = if (status >= 400) c.errorStream else c.inputStream
                stream?.use { it.copyTo(DISCARD, 64 * 1024) }
            }
            outcome(status, code)
        } catch (e: IOException) {
            OriginalPutResult(RETRYABLE, "io")
        } catch (e: RuntimeException) {
            // Protocol faults are reported as retryable I/O failures.
            OriginalPutResult(RETRYABLE, "io")
        } finally {
            // Runs on every exit, including the early cancelled return, so the connection is
            // always released.
            runCatching { c.disconnect() }
        }
    }

    companion object {
        const val BLOB_ALREADY_EXISTS = "BlobAlreadyExists"
        const val UNAUTHORIZED_BLOB_OVERWRITE = "UnauthorizedBlobOverwrite"

        // A code is folded into the reason string, so only codes in the
        // Azure error-code charset are kept.
        private val ERROR_CODE = Regex("^[A-Za-z0-9._-]{1,64}$")

        /**
         * Shared and stateless, so concurrent drains can use it.
         */
        private val DISCARD = object : OutputStream() {
            override fun write(b: Int) = Unit
            override fun write(b: ByteArray, off: Int, len: Int) = Unit
        }

        /**
         * For example, (409, "BlobAlreadyExists") gives ALREADY_EXISTS
         * "http_409:BlobAlreadyExists", while (409, null) gives REFUSED "http_409".
         */
        fun outcome(status: Int, code: String?): OriginalPutResult {
            val reason = if (code == null) "http_$status" else "http_$status:$code"
            return when {
                status in 200..299 ->
                    OriginalPutResult(STORED)
                status == 409 && code == BLOB_ALREADY_EXISTS ->
                    OriginalPutResult(ALREADY_EXISTS, reason)
                // Must come before the generic 403 case, or an overwrite refusal would read as
                // AUTH_REFUSED.
                status == 403 && code == UNAUTHORIZED_BLOB_OVERWRITE ->
                    OriginalPutResult(ALREADY_EXISTS, reason)
                status == 401 || status == 403 ->
                    OriginalPutResult(AUTH_REFUSED, reason)
                // Timeouts, throttling and server faults are the only statuses worth retrying.
                status == 408 || status == 429 || status >= 500 ->
                    OriginalPutResult(RETRYABLE, reason)
                else ->
                    OriginalPutResult(REFUSED, reason)
            }
        }
    }
}
