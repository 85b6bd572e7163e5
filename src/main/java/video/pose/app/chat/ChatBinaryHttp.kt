package video.pose.app.chat

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.ui.AppLanguage
import video.pose.core.cloud.PoseApiConnection
import video.pose.core.region.EntryBase

/**
 * Binary HTTP client for chat calls. Each request runs blocking on [lane] and the
 * caller gives up after [deadlineMs].
 */
class ChatBinaryHttp(
    baseUrl: String,
    private val credential: () -> String,
    private val lane: Executor,
    private val connectTimeoutMs: Int = 5_000,
    private val readTimeoutMs: Int = 30_000,
    private val deadlineMs: Long = 40_000,
    private val connectionFactory: (URL) -> HttpURLConnection = { PoseApiConnection.open(it) },
    private val hub: PttMetricsHub = PttMetricsHub.shared,
) {
    private val root = baseUrl.trimEnd('/')

    data class BinaryResponse(
        val status: Int,
        val body: ByteArray,
        val headers: Map<String, String> = emptyMap(),
    )

    /** @param successLimit bytes accepted after a 2xx. @param errorLimit bytes accepted after non-2xx. */
    suspend fun execute(
        method: String,
        path: String,
        body: ByteArray?,
        contentType: String? = null,
        headers: Map<String, String> = emptyMap(),
        successLimit: Int,
        errorLimit: Int = 16 * 1024,
    ): BinaryResponse {
        // These checks throw IllegalArgumentException in the caller before anything is queued on
        // the lane.
        require(root.startsWith("https://") || root.startsWith("http://"))
        require(path.startsWith("/") && !path.startsWith("//"))
        require(successLimit > 0 && errorLimit > 0)
        // On timeout this yields null, which becomes a SocketTimeoutException. The lane task keeps
        // running until its own socket timeouts end it, and its late result is dropped by the
        // isActive checks.
        return withTimeoutOrNull(deadlineMs) {
            suspendCancellableCoroutine<BinaryResponse> { caller ->
                try {
                    lane.execute {
                        try {
                            val result = blocking(method, path, body, contentType, headers, successLimit, errorLimit)
                            if (caller.isActive) caller.resume(result)
                        } catch (failure: Exception) {
                            if (caller.isActive) caller.resumeWithException(failure)
                        }
                    }
                } catch (_: RejectedExecutionException) {
                    // A lane that refuses the task, for example because it is full, fails the call
                    // as an IOException instead of leaving the caller suspended.
                    caller.resumeWithException(IOException("chat HTTP outstanding call limit"))
                }
            }
        } ?: throw SocketTimeoutException("chat HTTP caller deadline exceeded")
    }

    private fun blocking(
        method: String,
        path: String,
        body: ByteArray?,
        contentType: String?,
        headers: Map<String, String>,
        successLimit: Int,
        errorLimit: Int,
    ): BinaryResponse {
        // The credential is read on the lane thread for each request. A blank value throws here
        // and reaches the caller through resumeWithException.
        val device = credential()
        require(device.isNotBlank()) { "missing device credential" }
        val connection = connectionFactory(URL(EntryBase.resolve(root + path))).apply {
            // Redirects are not followed, so a 3xx comes back as a non-2xx status whose body is
            // read under errorLimit.
            instanceFollowRedirects = false
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            requestMethod = method
            setRequestProperty("X-Pose-Lang", AppLanguage.lang)
            // Caller headers are applied after X-Pose-Lang and can replace it, but Authorization
            // and Content-Type are set afterwards and always win.
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
            setRequestProperty("Authorization", "Bearer $device")
            contentType?.let { setRequestProperty("Content-Type", it) }
        }
        // sendLocal is taken before the body upload and recvLocal after the status arrives, so the
        // local interval spans upload plus server wait.
        val sendLocal = hub.now()
        try {
            body?.let { bytes ->
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            val recvLocal = hub.now()
            val success = status in 200..299
            val responseHeaders = headerMap(connection)
            // A missing or non-numeric server time header skips the clock sample, leaving the
            // response unaffected.
            responseHeaders["x-pose-server-ms"]?.toLongOrNull()?.let {
                hub.clockSample(sendLocal, recvLocal, it)
            }
            val limit = if (success) successLimit else errorLimit
            return BinaryResponse(status, readBounded(connection, success, limit), responseHeaders)
        } finally {
            // Disconnect runs on success and on every exception, including a limit overflow in
            // readBounded.
            connection.disconnect()
        }
    }

    private fun headerMap(connection: HttpURLConnection): Map<String, String> {
        val out = HashMap<String, String>()
        for ((name, values) in connection.headerFields) {
            // The status line has a null name and is skipped. Names are lowercased with
            // Locale.ROOT so lookups such as "x-pose-server-ms" ignore case, and only the first
            // value of a repeated header is kept.
            if (name != null && !values.isNullOrEmpty()) out[name.lowercase(Locale.ROOT)] = values.first()
        }
        return out
    }

    private fun readBounded(connection: HttpURLConnection, success: Boolean, limit: Int): ByteArray {
        // A null stream, as errorStream can be when there is no body, yields an empty array.
        val stream = (if (success) connection.inputStream else connection.errorStream) ?: return ByteArray(0)
        stream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                // The check runs before writing, so a body exactly at the limit passes. With limit
                // 16384, 10000 bytes held and a read of 8000 gives 18000, which throws.
                if (output.size() + n > limit) throw IOException("chat response exceeds $limit bytes")
                output.write(buffer, 0, n)
            }
            return output.toByteArray()
        }
    }
}
