/*
 * Sends, pages and acknowledges pairing mailbox messages over HTTP with a bearer token. Each
 * public method validates its arguments, switches to the IO dispatcher and sends JSON through
 * exchange, which runs inside BoundedPairingCall with a deadline and a token supplied through
 * credential. Request bodies are capped before sending, and reply bodies are read up to a fixed
 * size. The constructor rejects unusable base URLs and non-positive timeouts, so every later call
 * can append paths to base directly.
 */
package video.pose.app.interval

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URL
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import video.pose.app.BuildConfig
import video.pose.app.pairing.BoundedPairingCall
import video.pose.app.pairing.checkPairingDeadline
import video.pose.core.cloud.PoseApiConnection

class HttpV2PairingMailbox(
    baseUrl: String,
    private val credential: () -> String,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 30_000,
    totalTimeoutMs: Long = 15_000,
) : PairingV2MailboxPort {
    private val base = baseUrl.trimEnd('/')
    private val json = Json
    private val calls = BoundedPairingCall(totalTimeoutMs)

    init {
        val uri = runCatching { URI(base) }.getOrNull()
        val secure =
            uri?.scheme?.lowercase(Locale.ROOT) == "https" ||
                (BuildConfig.DEBUG && uri?.scheme?.lowercase(Locale.ROOT) == "http")
        // If the URI fails to parse it becomes null and this check fails. The check also fails
        // without a host, with a query or fragment, or for any scheme except https; plain http
        // passes only in debug builds.
        require(uri?.host != null && uri.rawQuery == null && uri.rawFragment == null && secure) {
            "v2 pairing mailbox base URL must use https outside debug builds"
        }
        require(connectTimeoutMs > 0 && readTimeoutMs > 0) {
            "v2 pairing mailbox timeouts must be positive"
        }
    }

    override suspend fun put(
        recipient: String,
        exchangeId: String,
        requestId: String,
        kind: PairingV2MailKind,
        wire: String,
    ): PairingV2MailboxReceipt = withContext(Dispatchers.IO) {
        // The kind is sent as its lowercase enum name. The encoded body must fit
        // MAX_OUTBOUND_BYTES before any connection is opened.
        json.decodeFromString<PairingV2MailboxReceipt>(
            exchange(
                method = "PUT",
                url = "$base/messages",
                body = json.encodeToString<PutEnvelope>(
                    PutEnvelope(
                        recipient = recipient,
                        exchangeId = exchangeId,
                        requestId = requestId,
                        kind = kind.name.lowercase(Locale.ROOT),
                        wire = wire,
                    ),
                ).encoded(),
            ),
        )
    }

    override suspend fun inbox(after: Long, limit: Int): PairingV2MailboxPage = withContext(Dispatchers.IO) {
        // Both bounds are checked before any network work, so bad paging arguments throw
        // IllegalArgumentException without a request.
        require(after >= 0) { "after must be >= 0" }
        require(limit in 1..32) { "limit must be in 1..32" }
        json.decodeFromString<PairingV2MailboxPage>(exchange("GET", "$base/inbox?after=$after&limit=$limit", null))
    }

    override suspend fun ack(id: Long, wireHash: String): Boolean = withContext(Dispatchers.IO) {
        // Only positive ids can be acknowledged; the reply's acknowledged flag is returned as is.
        require(id > 0) { "ack id must be positive" }
        json.decodeFromString<AckReply>(
            exchange(
                method = "POST",
                url = "$base/ack",
                body = json.encodeToString<AckEnvelope>(AckEnvelope(id, wireHash)).encoded(),
            ),
        ).acknowledged
    }

    /**
     * The call is keyed by method, URL and body. The deadline is checked before connecting, before
     * the body is written and on every read loop.
     */
    private suspend fun exchange(method: String, url: String, body: String?): String =
        calls.execute("$method|$url|${body.orEmpty()}", credential) { deadline, token ->
            require(token.isNotBlank()) { "v2 pairing mailbox bearer is blank" }
            checkPairingDeadline(deadline)
            val connection = PoseApiConnection.open(URL(url))
            try {
                connection.apply {
                    requestMethod = method
                    connectTimeout = connectTimeoutMs
                    readTimeout = readTimeoutMs
                    // With redirects off, a 3xx reply falls into the non-2xx branch and throws
                    // rather than resending the bearer elsewhere.
                    instanceFollowRedirects = false
                    useCaches = false
                    setRequestProperty("Authorization", "Bearer $token")
                    body?.let {
                        val bytes = it.encodeToByteArray()
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        // The fixed length is the UTF-8 byte count, not the character count, so it
                        // matches what is written.
                        setFixedLengthStreamingMode(bytes.size)
                        checkPairingDeadline(deadline)
                        outputStream.use { output -> output.write(bytes) }
                    }
                }
                val status = connection.responseCode
                if (status !in 200..299) {
                    // The error body is read within its limit; the failure itself is reported by status.
                    connection.errorStream?.use { stream ->
                        runCatching { stream.readBounded(MAX_ERROR_BYTES, deadline) }
                    }
                    throw V2PairingMailboxHttpException(status)
                }
                // A missing input stream yields an empty string, which the callers then hand to
                // the JSON decoder.
                val bytes = connection.inputStream?.use { it.readBounded(MAX_SUCCESS_BYTES, deadline) } ?: return@execute ""
                // Malformed UTF-8 throws instead of being silently replaced.
                bytes.decodeToString(throwOnInvalidSequence = true)
            } finally {
                connection.disconnect()
            }
        }

    private fun String.encoded(): String {
        // The limit counts UTF-8 bytes. The same string is returned so the check can be chained
        // onto encodeToString.
        require(encodeToByteArray().size <= MAX_OUTBOUND_BYTES) {
            "v2 pairing mailbox request exceeds $MAX_OUTBOUND_BYTES bytes"
        }
        return this
    }

    private fun InputStream.readBounded(limit: Int, deadline: Long): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        var total = 0
        while (true) {
            checkPairingDeadline(deadline)
            val read = read(buffer)
            if (read < 0) break
            total += read
            // Because the total is checked after each read, a body of exactly limit bytes passes,
            // while limit + 1 bytes throws even if the extra byte arrives inside one 16 KiB read.
            if (total > limit) {
                throw IOException("v2 pairing mailbox response exceeds $limit bytes")
            }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    @Serializable
    private data class PutEnvelope(
        val recipient: String,
        val exchangeId: String,
        val requestId: String,
        val kind: String,
        val wire: String,
    )

    @Serializable
    private data class AckEnvelope(val id: Long, val wireHash: String)

    @Serializable
    private data class AckReply(val acknowledged: Boolean)

    private companion object {
        /**
         * Requests may be up to 20 KiB, success replies up to 1 MiB, and error bodies up to 16
         * KiB.
         */
        const val MAX_OUTBOUND_BYTES = 20 * 1024
        const val MAX_SUCCESS_BYTES = 1024 * 1024
        const val MAX_ERROR_BYTES = 16 * 1024
    }
}
