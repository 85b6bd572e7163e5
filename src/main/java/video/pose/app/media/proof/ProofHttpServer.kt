/*
 * Runs a small HTTP/1.1 server on a raw ServerSocket that serves stream listings, a per-stream
 * playback index, sealed media files and live event logs from a ProofIndexSource, and passes
 * posted reports to a callback. start runs an accept loop that hands each connection to its own
 * daemon thread, where serve parses the request head and any POST body and passes method, target
 * and body to handle, which routes by path and builds a Response. Media bytes are read only inside
 * a LeasedMedia lease tagged OWNER, and only for assets that ProofAssetEligibility reports as
 * playable. close clears the shared volatile flag and closes the socket, which ends the accept
 * loop.
 */
package video.pose.app.media.proof

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import kotlin.concurrent.thread
import kotlin.io.readBytes
import kotlin.text.Charsets
import video.pose.app.media.LeasedMedia
import video.pose.app.media.OwnedMediaFile
import video.pose.app.media.UnsafeMediaPathException
import video.pose.core.media.AssetKind
import video.pose.core.media.Fmp4
import video.pose.core.media.MediaTracks
import video.pose.core.media.SealedAsset
import video.pose.core.media.StreamStatus
import video.pose.core.media.TrackDescriptor
import video.pose.core.media.TrackKind

class ProofHttpServer internal constructor(
    private val source: ProofIndexSource,
    private val media: LeasedMedia,
    private val page: () -> ByteArray,
    private val liveEvents: (String) -> File?,
    private val onReport: (String, ByteArray) -> Unit,
    port: Int = DEFAULT_PORT,
    bindAddress: InetAddress = InetAddress.getByName("")
) : AutoCloseable {
    /**
     * The socket binds during construction with a backlog of 16, so an occupied port fails here,
     * before start is ever called.
     */
    private val socket = ServerSocket(port, 16, bindAddress)
    @Volatile private var open = true

    /**
     * This reads the bound port from the socket, so if port 0 is passed the port the system picked
     * is reported.
     */
    val port: Int get() = socket.localPort

    fun start(): ProofHttpServer = apply {
        thread(isDaemon = true, name = "pose-proof-http") {
            while (open) {
                // A failed accept, including the one raised when close shuts the socket, gives
                // null and loops back to the open check, so the loop ends once open is false.
                val client = runCatching { socket.accept() }.getOrNull() ?: continue
                thread(isDaemon = true, name = "pose-proof-http-client") { serve(client) }
            }
        }
    }

    override fun close() {
        open = false
        runCatching { socket.close() }
    }

    private fun serve(client: Socket) {
        // use closes the socket after a single request, which matches the Connection: close
        // header, and runCatching drops the connection without a response if any step throws.
        client.use { connection ->
            runCatching {
                // The 5 s read timeout limits how long a silent client can keep its thread
                // blocked.
                connection.soTimeout = 5_000
                val input = connection.getInputStream()
                val head = readHead(input) ?: return
                val lines = head.split("\r\n")
                val first = lines.first().split(' ')
                // The request line needs at least a method and a target, and any HTTP version
                // after them is ignored.
                if (first.size < 2) return
                val method = first[0]
                val target = first[1]
                // Names are lowercased so the content-length lookup ignores case; lines without a
                // colon, or starting with one, are skipped, and toMap keeps the last value of a
                // repeated name.
                val headers = lines.drop(1).mapNotNull { line ->
                    val separator = line.indexOf(':')
                    if (separator <= 0) null else line.substring(0, separator).trim().lowercase() to line.substring(separator + 1).trim()
                }.toMap()
                val length = headers["content-length"]?.toIntOrNull() ?: 0
                // A body is read only for POST with a length from 1 to MAX_BODY; a missing,
                // unparsable or larger length gives an empty body.
                val body = if (method == "POST" && length in 1..MAX_BODY) readExactly(input, length) else ByteArray(0)
                val response = handle(method, target, body)
                val reason = reason(response.status)
                val headerBytes =
                    "HTTP/1.1 ${response.status} $reason\r\nContent-Type: ${response.contentType}\r\nContent-Length: ${response.body.size}\r\nCache-Control: no-store\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n"
                val output = connection.getOutputStream()
                output.write(headerBytes.toByteArray(Charsets.US_ASCII))
                output.write(response.body)
                output.flush()
            }
        }
    }

    class Response(val status: Int, val contentType: String, val body: ByteArray)

    /**
     * handle does no socket I/O and can be called directly; for "/index.json?stream=a&x" the path
     * is "/index.json", and "x" is dropped because it has no '='. Both sides of each pair are
     * URL-decoded, and a repeated key keeps its last value.
     */
    fun handle(method: String, target: String, body: ByteArray = ByteArray(0)): Response {
        val path = target.substringBefore('?')
        val query = target.substringAfter('?', "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        /**
         * A stream value that fails STREAM_ID counts as absent, so /events.jsonl then answers 404
         * and /report answers 400.
         */
        val requestedStream = query["stream"]?.takeIf { it.matches(STREAM_ID) }
        return when {
            method == "GET" && path == "/" -> Response(200, "text/html; charset=utf-8", page())
            method == "GET" && path == "/favicon.ico" -> Response(200, "image/x-icon", ByteArray(0))
            method == "GET" && path == "/streams.json" -> json(streamsJson())
            method == "GET" && path == "/index.json" -> json(indexJson(requestedStream))
            // The text after /media/ is URL-decoded once more and then checked by media before
            // anything is read.
            method == "GET" && path.startsWith("/media/") -> media(URLDecoder.decode(path.removePrefix("/media/"), "UTF-8"))
            method == "GET" && path == "/events.jsonl" -> {
                // A missing stream, no events file, or a path that is not a regular file all give
                // 404; otherwise the whole file is read into memory.
                val events = requestedStream?.let(liveEvents)?.takeIf { it.isFile }?.readBytes() ?: return notFound()
                Response(200, "application/x-ndjson", events)
            }
            method == "POST" && path == "/report" -> requestedStream?.let {
                onReport(it, body)
                json(mapOf("" to true))
            } ?: Response(400, "text/plain", "stream required".toByteArray())
            else -> notFound()
        }
    }

    fun streamsJson(): List<Map<String, Any?>> = source.streams().map { stream ->
        mapOf(
            "streamId" to stream.streamId,
            "status" to stream.status.name,
            "codecMime" to stream.codecMime,
            "audioEnabled" to stream.audioEnabled,
            "executionId" to stream.executionId,
            "startedElapsedMs" to stream.startedElapsedMs,
            "endedElapsedMs" to stream.endedElapsedMs
        )
    }

    fun indexJson(requested: String?): Map<String, Any?> {
        val streams = source.streams()
        // Without a request, the first WRITING stream is chosen, or failing that the first stream
        // of any status; with a request, the stream is looked up by id.
        val stream = if (requested == null) streams.firstOrNull { it.status == StreamStatus.WRITING } ?: streams.firstOrNull()
        else source.stream(requested)
        // When there is no stream, a stub comes back with a null id, empty parts and the ids of
        // all streams.
        if (stream == null) return mapOf("streamId" to null, "codec" to "", "parts" to emptyList<Any>(), "streams" to streams.map { it.streamId })
        val tracks = source.tracks(stream.streamId)
        val assets = source.assets(stream.streamId)
        // Any status other than WRITING counts as ended.
        val ended = stream.status != StreamStatus.WRITING
        val video = track(tracks, assets, ended, TrackKind.VIDEO)
        val audio = track(tracks, assets, ended, TrackKind.AUDIO)
        // linkedMapOf keeps key order in the JSON; the top-level codec, timescale, init and parts
        // come from the video track, and the audio track is nested with the stream's audio flag
        // added as "enabled".
        return linkedMapOf(
            "streamId" to stream.streamId, "status" to stream.status.name, "ended" to ended, "executionId" to stream.executionId, "codecMime" to stream.codecMime,
            "audioEnabled" to stream.audioEnabled, "rotation" to tracks.rotation(assets),
            "codec" to video["codec"], "timescale" to video["timescale"], "init" to video["init"], "parts" to video["parts"],
            "audio" to (audio + ("enabled" to stream.audioEnabled)), "streams" to streams.map { it.streamId }
        )
    }

    private fun track(tracks: List<TrackDescriptor>, assets: List<SealedAsset>, ended: Boolean, kind: TrackKind): Map<String, Any?> {
        val track = tracks.firstOrNull { it.trackId == MediaTracks.idFor(kind) }
        val playable = ProofAssetEligibility.playable(track, assets)
        val init = playable.init
        // The codec is reported only when a playable init exists, otherwise as an empty string; a
        // missing track gives a null timescale.
        return mapOf("codec" to ((if (init == null) null else track?.codecs) ?: ""),
            "timescale" to track?.timescale, "init" to init?.let { "/media/${it.relativePath}" }, "parts" to playable.parts.map(::part), "ended" to ended)
    }

    /**
     * Each path carries the /media/ prefix so the client can fetch the part through this server's
     * media route.
     */
    private fun part(asset: SealedAsset) = mapOf(
        "sequence" to asset.partSequence, "path" to "/media/${asset.relativePath}", "independent" to asset.independent,
        "dependencyStartPart" to asset.dependencyStartPart, "segmentSequence" to asset.segmentSequence, "bytes" to asset.sizeBytes,
        "decodeStartTicks" to asset.decodeStartTicks, "durationTicks" to asset.durationTicks,
        "firstSampleElapsedUs" to asset.firstSampleElapsedUs, "lastSampleElapsedUs" to asset.lastSampleElapsedUs,
        "sealedElapsedMs" to asset.sealedElapsedMs
    )

    /**
     * The result is null when the track with id 1 has no playable init, when the lease or the read
     * fails, or when parsing throws.
     */
    private fun List<TrackDescriptor>.rotation(assets: List<SealedAsset>): Int? {
        val init = ProofAssetEligibility.playable(firstOrNull { it.trackId == 1 }, assets).init ?: return null
        val bytes = runCatching {
            media.read(OWNER, setOf(init.relativePath), { null }) { OwnedMediaFile.readAll(source.mediaRoot, init.relativePath) }
        }.getOrNull() ?: return null
        return runCatching { Fmp4.parseRotation(bytes) }.getOrNull()
    }

    private fun media(relativePath: String): Response {
        val segments = relativePath.split('/')
        // Empty, "." and ".." segments are refused so the path stays inside the stream directory.
        if (segments.isEmpty() || segments.any { it.isEmpty() || it == "." || it == ".." }) return notFound()
        // The first segment must be a valid stream id, and only that stream's assets are searched.
        val streamId = segments.first().takeIf { it.matches(STREAM_ID) } ?: return notFound()
        val assets = source.assets(streamId)
        // The decoded path must equal a known asset's relativePath exactly, so "abc/x.m4s" is
        // served only if stream "abc" has an asset with that very path.
        val asset = assets.firstOrNull { it.relativePath == relativePath } ?: return notFound()
        val track = source.tracks(streamId).firstOrNull { it.trackId == asset.trackId }
        val playable = ProofAssetEligibility.playable(track, assets)
        // An asset that is known but not playable is hidden with the same 404 as an unknown one.
        if (asset.assetId != playable.init?.assetId && playable.parts.none { it.assetId == asset.assetId }) return notFound()
        val audio = asset.trackId == 2
        val type = when (asset.kind) {
            AssetKind.INIT -> if (audio) "audio/mp4" else "video/mp4"
            AssetKind.PART -> if (audio) "audio/iso.segment" else "video/iso.segment"
        }
        // If no lease can be taken the answer is 503; inside the lease, an unsafe path or a null
        // read gives 404.
        return media.read(OWNER, setOf(relativePath), { Response(503, "text/plain", "media unavailable".toByteArray()) }) {
            val bytes = try {
                OwnedMediaFile.readAll(source.mediaRoot, relativePath)
            } catch (e: UnsafeMediaPathException) {
                null
            }
            bytes?.let { Response(200, type, it) } ?: notFound()
        }
    }

    private fun json(value: Any?) =
        Response(200, "application/json", ProofJson.element(value).toString().toByteArray())

    private fun notFound() = Response(404, "text/plain", "not found".toByteArray())
    /**
     * Any status other than 200, 400 and 503 gets "Not Found", which covers the 404 responses.
     */
    private fun reason(status: Int) = when (status) {
        200 -> ""
        400 -> "Bad Request"
        503 -> "Service Unavailable"
        else -> "Not Found"
    }

    // Reads the request head up to the blank line, giving up after 16 KiB.
    private fun readHead(input: java.io.InputStream): String? {
        val buffer = ByteArrayOutputStream()
        val terminator = "\r\n\r\n".toByteArray(Charsets.US_ASCII)
        var matched = 0
        while (buffer.size() < 16_384) {
            val value = input.read()
            if (value < 0) return null
            buffer.write(value)
            // matched counts consecutive terminator bytes, and a mismatched '\r' restarts the
            // count at 1, so "\r\r\n\r\n" still ends the head.
            matched = when {
                value.toByte() == terminator[matched] -> matched + 1
                value.toByte() == terminator[0] -> 1
                else -> 0
            }
            if (matched == terminator.size) return buffer.toString(Charsets.US_ASCII.name()).removeSuffix("\r\n\r\n")
        }
        // A head longer than 16 KiB without a blank line gives null, and serve closes the
        // connection without responding.
        return null
    }

    private fun readExactly(input: java.io.InputStream, length: Int): ByteArray {
        val result = ByteArray(length)
        var offset = 0
        while (offset < length) {
            val count = input.read(result, offset, length - offset)
            // At end of stream the loop stops early, so a length of 10 with only 6 bytes sent
            // gives a 6-byte array.
            if (count < 0) break
            offset += count
        }
        return if (offset == length) result else result.copyOf(offset)
    }

    companion object {
        const val DEFAULT_PORT = 8766
        /**
         * This tag is passed as the owner on every media.read lease.
         */
        private const val OWNER = "proof-http"
        /**
         * MAX_BODY is 4 MiB, which is 4,194,304 bytes.
         */
        private const val MAX_BODY = 4 * 1_024 * 1_024
        private val STREAM_ID = Regex("")
    }
}
