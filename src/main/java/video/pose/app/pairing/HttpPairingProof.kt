/*
 * Sends a peer's pairing proof to an HTTP endpoint, with PUT to register it and DELETE to remove
 * it, and reads back whether the server still reports the peer as paired. The constructor
 * validates the base URL and timeouts. exchange checks every input, builds a JSON body and runs
 * one request through calls.execute, which supplies the deadline and the bearer token. Responses
 * are capped at 16 KiB, a 409 carrying "pairing_revoked" becomes PairingProofRevokedException, and
 * the reply must echo the same peer.
 */
package video.pose.app.pairing

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import video.pose.app.BuildConfig
import video.pose.core.cloud.PoseApiConnection

class HttpPairingProof(
    baseUrl: String,
    private val credential: () -> String,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 15_000,
    totalTimeoutMs: Long = 15_000,
) : PairingProofPort {
    private val base = baseUrl.trimEnd('/')
    private val calls = BoundedPairingCall(totalTimeoutMs)
    init {
        val uri = URI(base)
        // The peer is appended as a path segment, so a query or fragment in the base would swallow
        // it; plain http is accepted only in debug builds.
        require(uri.host != null && uri.rawQuery == null && uri.rawFragment == null &&
            uri.userInfo == null &&
            (uri.scheme == "https" || (uri.scheme == "http" && BuildConfig.DEBUG)))
        // HttpURLConnection treats a timeout of 0 as infinite, so zero is rejected along with
        // negative values.
        require(connectTimeoutMs > 0 && readTimeoutMs > 0)
    }
    override suspend fun put(peer: String, proof: String): Boolean =
        exchange("PUT", peer, proof, null).paired
    override suspend fun delete(peer: String, proof: String, exchangeId: String) {
        // A DELETE whose reply still says paired is treated as a failure, not as a silent success.
        if (exchange("DELETE", peer, proof, exchangeId).paired) {
            throw IllegalStateException("DELETE retained pairing")
        }
    }
    private suspend fun exchange(
        method: String,
        peer: String,
        proof: String,
        exchangeId: String?,
    ): Reply {
        // Limiting the peer to URL-safe characters lets it go into the path without encoding.
        require(Regex("[A-Za-z0-9_-]{1,128}").matches(peer))
        // Thirty-two bytes encode to 43 Base64 characters plus one '=' pad, which makes 44; a
        // decode error counts as invalid.
        require(proof.length == 44 && runCatching { Base64.getDecoder().decode(proof).size == 32 }.getOrDefault(false))
        // An exchangeId is required exactly for DELETE: an optional "acct-" or "chan-" prefix,
        // then 32 lowercase hex digits.
        require((method == "DELETE") == (exchangeId != null) &&
            (exchangeId == null || Regex("(acct-|chan-)?[0-9a-f]{32}").matches(exchangeId)))
        val body = Json.encodeToString(Proof(proof, exchangeId))
        val raw = calls.execute("$method|$peer|$proof", credential) { deadline, token ->
            if (token.isBlank()) throw IllegalArgumentException("fixed mount credential is unavailable")
            checkPairingDeadline(deadline)
            val pinned: HttpURLConnection = PoseApiConnection.open(URL("$base/$peer"))
            try {
                pinned.requestMethod = method
                pinned.connectTimeout = connectTimeoutMs
                pinned.readTimeout = readTimeoutMs
                // With redirects off, a 3xx arrives as the status and is rejected as non-2xx.
                pinned.instanceFollowRedirects = false
                pinned.useCaches = false
                pinned.setRequestProperty("Authorization", "Bearer $token")
                pinned.setRequestProperty("Content-Type", "application/json")
                pinned.doOutput = true
                val bytes = body.encodeToByteArray()
                pinned.setFixedLengthStreamingMode(bytes.size)
                checkPairingDeadline(deadline)
                pinned.outputStream.use { it.write(bytes) }
                // Reads the whole stream, honouring the deadline and a 16 KiB cap.
                fun readCapped(input: InputStream, message: String): ByteArray {
                    val out = ByteArrayOutputStream()
                    val buffer = ByteArray(1024)
                    while (true) {
                        checkPairingDeadline(deadline)
                        val count = input.read(buffer)
                        if (count < 0) break
                        // The cap is checked before writing, so 16000 buffered plus a 1024-byte
                        // read (17024 > 16384) throws.
                        if (out.size() + count > 16 * 1024) throw IOException(message)
                        out.write(buffer, 0, count)
                    }
                    return out.toByteArray()
                }
                val status = pinned.responseCode
                if (status !in 200..299) {
                    val fallback = pinned.errorStream?.use { readCapped(it, "pairing proof error too large") }
                    // A 409 whose body carries the "pairing_revoked" code means the pairing was revoked.
                    if (status == 409 && fallback != null &&
                        fallback.size <= 16 * 1024 &&
                        runCatching { Json.decodeFromString<ErrorReply>(fallback.decodeToString()).code == "pairing_revoked" }.getOrDefault(false)
                    ) throw PairingProofRevokedException()
                    throw PairingProofHttpException(status)
                }
                // Malformed UTF-8 throws instead of being replaced.
                pinned.inputStream.use { readCapped(it, "pairing proof response too large") }
                    .decodeToString(throwOnInvalidSequence = true)
            } finally {
                // Runs on every path, including exceptions thrown by the checks above.
                pinned.disconnect()
            }
        }
        return Json.decodeFromString<Reply>(raw).also {
            if (it.peer != peer) throw IOException("pairing proof peer mismatch")
        }
    }
    /**
     * With default Json settings, an exchangeId left at its null default is omitted from the PUT
     * body.
     */
    @Serializable private data class Proof(val proof: String, val exchangeId: String? = null)
    @Serializable private data class Reply(val peer: String, val paired: Boolean)
    @Serializable private data class ErrorReply(val error: String, val code: String? = null)
}
