/*
 * Implements the media sync and pairing relay calls as HTTP requests against baseUrl: sync
 * endpoints sit under /sync and the pairing mailbox sits under /pair. Each public method builds a
 * JSON body or path, passes it through requestAt, requestRaw or range, and parses the response
 * text with one shared Json instance. Every request runs on Dispatchers.IO, opens its own
 * connection with redirects disabled, reads the credential again, and disconnects in a finally
 * block. A non-2xx status becomes a BackendException.
 */
package video.pose.core.cloud

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import video.pose.core.internet.CloudAsset
import video.pose.core.internet.CloudCameraSettings
import video.pose.core.internet.MediaSyncBackend
import video.pose.core.internet.MediaWants
import video.pose.core.internet.PreviewFrame
import video.pose.core.pairing.PairingMail
import video.pose.core.pairing.PairingRelay
import video.pose.core.protocol.SelectionMark

/**
 * [MediaSyncBackend] and [PairingRelay] over HTTP. [credential] is resolved on
 * every request and sent as a bearer token.
 */
class HttpMediaSyncBackend(
    private val baseUrl: String,
    private val credential: () -> String,
) : MediaSyncBackend, PairingRelay {

    /**
     * Shared by every parse and decode in this class; unknown response fields are ignored, so
     * extra server keys do not break decoding of MediaWants or CloudAsset.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun registerPairing(peerId: String, proof: String) {
        request("PUT", "/pairings/${peerId.id()}", buildJsonObject { put("proof", proof) }.toString())
    }

    override suspend fun unregisterPairing(peerId: String, proof: String, exchangeId: String) {
        // Checked before any network call: 32 lowercase hex characters, optionally prefixed by
        // acct- or chan-. Uppercase hex or any other prefix throws IllegalArgumentException.
        require(exchangeId.matches(Regex("""(acct-|chan-)?[0-9a-f]{32}"""))) { "invalid exchange" }
        request("DELETE", "/pairings/${peerId.id()}",
            buildJsonObject { put("proof", proof); put("exchangeId", exchangeId) }.toString())
    }

    /**
     * The proof is URL-encoded into the query string. The reply must hold a boolean "revoked" key;
     * if it is missing or not a boolean, the call throws instead of returning false.
     */
    override suspend fun pairingRevoked(peerId: String, proof: String): Boolean =
        json.parseToJsonElement(request("GET", "/pairings/${peerId.id()}?proof=${proof.id()}"))
            .jsonObject.getValue("revoked").jsonPrimitive.boolean

    override suspend fun putManifest(peerId: String, envelope: String) {
        request("PUT", "/manifest/${peerId.id()}", buildJsonObject { put("envelope", envelope) }.toString())
    }

    /**
     * Returns null when "envelope" is absent or JSON null, so a missing manifest is not an error
     * as long as the status is 2xx.
     */
    override suspend fun manifest(peerId: String): String? =
        json.parseToJsonElement(request("GET", "/manifest/${peerId.id()}")).jsonObject["envelope"]?.jsonPrimitive?.contentOrNull

    override suspend fun putWants(
        peerId: String, assetIds: List<String>,
        selection: Map<String, SelectionMark>,
        settings: CloudCameraSettings?, previewWanted: Boolean,
    ) {
        // Only assetIds is sent every time; each other field is added only when it carries
        // something.
        val body = buildJsonObject {
            put("assetIds", buildJsonArray { assetIds.forEach { add(it) } })
            // An empty selection map leaves the key out entirely rather than sending {}.
            if (selection.isNotEmpty()) {
                put("selection", json.encodeToJsonElement(
                    MapSerializer(String.serializer(), SelectionMark.serializer()), selection))
            }
            if (settings != null) {
                put("settings", buildJsonObject {
                    // changedAt is always sent inside settings; zoom, focus and lock appear only
                    // when non-null.
                    put("changedAt", settings.changedAt)
                    settings.zoom?.let { put("zoom", it) }
                    settings.focusX?.let { put("focusX", it) }
                    settings.focusY?.let { put("focusY", it) }
                    settings.focusLock?.let { put("focusLock", it) }
                })
            }
            // Omitted when false.
            if (previewWanted) put("previewWanted", true)
        }
        request("PUT", "/wants/${peerId.id()}", body.toString())
    }

    /**
     * The reply must contain a "wants" array, or getValue throws NoSuchElementException.
     */
    override suspend fun wants(): List<MediaWants> =
        json.decodeFromJsonElement(
            ListSerializer(MediaWants.serializer()),
            json.parseToJsonElement(request("GET", "/wants")).jsonObject.getValue("wants"),
        )

    override suspend fun putPreview(peerId: String, jpeg: ByteArray) {
        // Sent as raw image bytes rather than base64 in JSON; the response text is discarded.
        requestRaw("PUT", "/preview/${peerId.id()}", jpeg, contentType = "image/jpeg")
    }

    override suspend fun preview(peerId: String): PreviewFrame? {
        val body = json.parseToJsonElement(request("GET", "/preview/${peerId.id()}")).jsonObject
        // A missing or null "jpeg" gives null, and malformed base64 also gives null instead of
        // throwing.
        val jpeg = body["jpeg"]?.jsonPrimitive?.contentOrNull ?: return null
        val bytes = runCatching { Base64.getDecoder().decode(jpeg) }.getOrNull() ?: return null
        // seq and at fall back to 0 when absent or not numeric.
        return PreviewFrame(bytes, body["seq"]?.jsonPrimitive?.longOrNull ?: 0L,
            body["at"]?.jsonPrimitive?.longOrNull ?: 0L)
    }

    override suspend fun cloudAssets(ownerId: String): List<CloudAsset> =
        json.decodeFromJsonElement(
            ListSerializer(CloudAsset.serializer()),
            json.parseToJsonElement(request("GET", "/media/${ownerId.id()}")).jsonObject.getValue("assets"),
        )

    /**
     * Gathers exactly length bytes starting at offset, one range request at a time. Example:
     * offset 1000, length 500 first asks for 1000-1499; if the server serves 1000-1199, the next
     * request asks for 1200-1499. If length is 0, the loop never runs and the result is an empty
     * array.
     */
    override suspend fun download(ownerId: String, assetId: String, offset: Long, length: Int): ByteArray =
        withContext(Dispatchers.IO) {
            val out = ByteArrayOutputStream(length)
            // A range request may serve less than asked; keep asking for the rest.
            while (out.size() < length) {
                // The start moves forward by what has been gathered, and the end stays fixed at
                // the last wanted byte. Because range rejects any reply not starting at from, the
                // chunks join without gaps or overlaps.
                out.write(range(ownerId, assetId, out.size() + offset, offset + length - 1L))
            }
            out.toByteArray()
        }

    // A single range request, returning exactly the bytes the server says it served.
    @Throws(IOException::class)
    internal fun range(ownerId: String, assetId: String, from: Long, to: Long): ByteArray {
        // No request method is set, so HttpURLConnection sends its default GET.
        val connection = PoseApiConnection.open(
            URL("$baseUrl/sync/media/${ownerId.id()}/${assetId.id()}"),
        ).apply {
            instanceFollowRedirects = false
            // The read timeout is longer than the 20 seconds used for JSON calls, to allow for
            // large chunks.
            connectTimeout = 15_000; readTimeout = 60_000
            setRequestProperty("Authorization", "Bearer ${credential()}")
            setRequestProperty("Range", "bytes=$from-$to")
        }
        try {
            // Only 206 is accepted. A 200 with the whole file is treated as a failure rather than
            // sliced.
            if (connection.responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw BackendException(connection.responseCode)
            }
            val header = connection.getHeaderField("Content-Range")
                ?: throw java.io.IOException("no Content-Range")
            val served = CONTENT_RANGE.matchEntire(header) ?: throw java.io.IOException("no Content-Range")
            // Takes the start and end groups; the total size after the slash is not used.
            val (start, end) = served.groupValues.drop(1).map(String::toLong)
            // The server may serve less than asked but never a different start or past to. Asked
            // 1000-1499: "bytes 1000-1199/5000" passes, "bytes 0-499/5000" throws.
            if (start != from || end < start || end > to) {
                throw java.io.IOException("unexpected range $start-$end for $from-$to")
            }
            // Content-Range bounds are inclusive, so 1000-1199 is 200 bytes.
            val length = end - start + 1
            val bytes = connection.inputStream.use { it.readBytes() }
            // The body must match the header's length exactly; a truncated stream throws rather
            // than returning fewer bytes.
            if (bytes.size.toLong() != length) {
                throw java.io.IOException("short range: ${bytes.size} of $length")
            }
            return bytes
        } finally {
            connection.disconnect()
        }
    }

    override suspend fun leaveEnvelope(peerId: String, envelope: String) {
        // Mailbox calls use the /pair prefix instead of /sync.
        requestAt("/pair", "PUT", "/${peerId.id()}", buildJsonObject { put("envelope", envelope) }.toString())
    }

    override suspend fun takeEnvelope(peerId: String): String? =
        json.parseToJsonElement(requestAt("/pair", "GET", "/${peerId.id()}")).jsonObject["envelope"]?.jsonPrimitive?.contentOrNull

    override suspend fun inbox(): List<PairingMail> {
        // Each message must have string "from" and "envelope" fields, or the whole call throws.
        val messages = json.parseToJsonElement(requestAt("/pair", "GET", "/inbox")).jsonObject
            .getValue("messages").jsonArray
        return messages.map { item ->
            val message = item.jsonObject
            PairingMail(message.getValue("from").jsonPrimitive.content,
                message.getValue("envelope").jsonPrimitive.content)
        }
    }

    override suspend fun clearEnvelope(peerId: String, envelope: String) {
        requestAt("/pair", "DELETE", "/${peerId.id()}", buildJsonObject { put("envelope", envelope) }.toString())
    }

    private suspend fun request(method: String, path: String, body: String? = null): String =
        requestAt("/sync", method, path, body)

    private suspend fun requestAt(prefix: String, method: String, path: String, body: String? = null): String =
        withContext(Dispatchers.IO) {
        val url = URL("$baseUrl$prefix$path")
        val connection = PoseApiConnection.open(url).apply {
            instanceFollowRedirects = false
            connectTimeout = 15_000; readTimeout = 20_000
            requestMethod = method
            setRequestProperty("Authorization", "Bearer ${credential()}")
        }
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The body is written as UTF-8 before responseCode is read, because reading the
                // status is what completes the request.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // The status code is carried in the exception; the error response body is not read.
            if (connection.responseCode !in 200..299) throw BackendException(connection.responseCode)
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on success and on every thrown exception, so no connection stays open.
            connection.disconnect()
        }
    }

    private suspend fun requestRaw(
        method: String, path: String, bytes: ByteArray, contentType: String,
    ): String = withContext(Dispatchers.IO) {
        // Always under /sync; pairing calls never take this path.
        val url = URL("$baseUrl/sync$path")
        val connection = PoseApiConnection.open(url).apply {
            instanceFollowRedirects = false
            connectTimeout = 15_000; readTimeout = 20_000
            requestMethod = method
            setRequestProperty("Authorization", "Bearer ${credential()}")
        }
        try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            connection.outputStream.use { it.write(bytes) }
            if (connection.responseCode !in 200..299) throw BackendException(connection.responseCode)
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Form encoding turns a space into "+" and a slash into %2F, so "a b/c" becomes "a+b%2Fc" and
     * an id cannot add path segments.
     */
    private fun String.id() = URLEncoder.encode(this, "UTF-8")

    private companion object {
        val CONTENT_RANGE = Regex("""bytes (\d+)-(\d+)/\d+""")
    }
}
