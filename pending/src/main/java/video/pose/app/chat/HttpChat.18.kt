package video.pose.app.chat

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import video.pose.app.album.threads.ThreadWireCodec
import video.pose.app.album.threads.VideoThreadEvent
import video.pose.app.calls.CaptionsWire
import video.pose.core.util.fromBase64

internal class HttpChat(
    private val callsBase: String,
    private val account: String,
    private val token: String,
    private val device: String,
    private val client: HttpClient,
) : ChatRemote {
    companion object {
        /**
         * The cap counts raw rows before filtering, so malformed or unknown rows also use it up.
         */
        private const val MAX_FEED_SIGNALS = 64
        private const val CHUNK_AUDIO_UNITS_MAX = 50
        internal const val MESSAGE_LIVE_MS_MAX = 15_000L
    }

    // ── Payload decoders ────────────────────────────────────────────────────

    /**
     * The feed page. An event row that is not an object, or a known kind with a
     * malformed body, fails the whole page; unknown kinds are skipped. Video thread
     * rows that fail to decode are skipped and reported by the last flag.
     */
    private fun feedPage(root: JsonObject, originals: Map<Int, String>): ChatFeedPage {
        val group = stringOrNull(root, "group")
        val generation = countOrNull(root, "generation")
        // Keys of originals are positions in the raw events array, counted before unknown kinds
        // are filtered out, so each event meets the text at its own position.
        val events = array(root, "events").mapIndexed { index, element ->
            event(element as? JsonObject ?: throw IllegalArgumentException("event"), originals[index])
        }.filterNotNull()
        /** Only a non-string `true` reads as true; anything else, or a missing value, is false. */
        fun flag(name: String): Boolean {
            val value = root[name] as? JsonPrimitive ?: return false
            // The string "true" reads as false.
            return !value.isString && value.booleanOrNull == true
        }
        /** Null for rows that are not video thread events, else the decoding attempt. */
        fun videoThread(element: JsonElement): Result<VideoThreadEvent>? {
            val row = element as? JsonObject ?: return null
            if ((row["kind"] as? JsonPrimitive)?.content != "videoThread") return null
            return runCatching { ThreadWireCodec.event(row["videoThread"] as JsonObject) }
        }
        // Video thread rows come back as null from event, so they are gathered here from the same
        // array. A missing or non-object body throws inside runCatching and counts as a dropped
        // row.
        val threadRows = root["events"] as? JsonArray ?: emptyList<JsonElement>()
        val videoThreads = threadRows.mapNotNull { videoThread(it)?.getOrNull() }
        // Each row is decoded a second time here, only to learn whether any attempt failed.
        val videoThreadsDropped = threadRows.any { videoThread(it)?.isFailure == true }
        return ChatFeedPage(
            group,
            generation,
            events,
            count(root, "upTo"),
            boolean_(root, "more"),
            flag("marks"),
            countOrNull(root, "through"),
            flag("library"),
            flag("translations"),
            flag("prefs"),
            flag("calls"),
            flag("runs"),
            (root["presence"] as? JsonObject)?.entries?.mapNotNull { (name, value) ->
                // A null value is kept as null; strings, negatives and non-numbers are skipped.
                val primitive = value as? JsonPrimitive ?: return@mapNotNull null
                // JsonNull is itself a JsonPrimitive whose content is not a string and does not
                // parse as a number, so it must be matched first or it would be skipped.
                when {
                    primitive is JsonNull -> name to null
                    primitive.isString -> null
                    else -> primitive.longOrNull?.takeIf { it >= 0 }?.let { name to it }
                }
            }?.toMap(),
            signals(root["signals"]),
            CaptionsWire.feed(root["captions"]),
            videoThreads,
            flag("videoThreadRead"),
            videoThreadsDropped)
    }

    /**
     * Malformed and unknown signal rows are skipped silently; at most
     * [MAX_FEED_SIGNALS] rows are read.
     */
    private fun signals(element: JsonElement?): List<ChatSignal> =
        (element as? JsonArray ?: emptyList<JsonElement>()).take(MAX_FEED_SIGNALS).mapNotNull { cell ->
            val row = cell as? JsonObject ?: return@mapNotNull null
            val from = (row["from"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
                ?: return@mapNotNull null
            // A missing or non-string kind skips the row.
            when ((row["kind"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content) {
                "typing" -> ChatSignal("typing", from, null)
                "read" -> countOrNull(row, "through")?.takeIf { it >= 0 }
                    ?.let { ChatSignal("read", from, it) }
                else -> null
            }
        }

    /**
     * One event, or null for an unknown kind. A known kind with a malformed body
     * throws.
     */
    private fun event(o: JsonObject, originalEnvelope: String?): ChatFeedEvent? {
        val seq = count(o, "seq")
        // Absent means false, but a present value that is a string, null or not a boolean throws
        // and fails the page.
        val live = (o["live"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
            ?: if ("live" in o) throw IllegalArgumentException("live") else false
        // A missing age reads as 0.
        val ageMs = countOrNull(o, "ageMs") ?: 0L
        // The bound equals MESSAGE_LIVE_MS_MAX, so 20000 reads as 15000 and -5 as 0.
        val remaining = (countOrNull(o, "remainingLiveMs") ?: 0L).coerceIn(0L, 15_000L)
        return when (string(o, "kind")) {
            "entries" -> ChatFeedEvent.Entries(seq, live, ageMs, ChatEntriesWire.change(obj(o, "entries")))
            "roster" -> obj(o, "roster").let {
                ChatFeedEvent.Roster(seq, live, ageMs, string(it, "group"), count(it, "generation"),
                    string(it, "action"), stringOrNull(it, "device"))
            }
            "end" -> obj(o, "end").let {
                ChatFeedEvent.End(seq, live, ageMs, envelope(obj(it, "end")), string(it, "sig"))
            }
            "blob" -> obj(o, "blob").let {
                ChatFeedEvent.Blob(seq, live, ageMs, string(it, "id"), count(it, "size"),
                    string(it, "mime"))
            }
            "chunk" -> obj(o, "chunk").let {
                val chunkId = string(it, "id")
                val idx = count(it, "idx").toInt()
                val bytes = fromBase64(string(it, "b64"))
                // Audio units per chunk must lie in 1..CHUNK_AUDIO_UNITS_MAX.
                val auCount = count(it, "auCount").toInt()
                require(auCount in 1..CHUNK_AUDIO_UNITS_MAX) { "auCount" }
                ChatFeedEvent.Chunk(seq, live, ageMs, chunkId, idx, bytes, auCount,
                    string(it, "sig"), remaining, countOrNull(it, "captureMs"))
            }
            "message" -> obj(o, "message").let {
                // A message needs the raw text at its position; without it the whole page fails.
                ChatFeedEvent.Message(seq, live, ageMs,
                    requireNotNull(originalEnvelope), string(it, "sig"), remaining,
                    (it["authorAccount"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content)
            }
            else -> null
        }
    }

    /**
     * A text-to-speech clip. Mime, size and hash are checked against the decoded
     * bytes; a missing or non-boolean cached flag reads as false.
     */
    private fun ttsClip(root: JsonObject): TtsClip {
        val clipMime = string(root, "mime")
        val sha256 = string(root, "sha256")
        val size = count(root, "size")
        // The string "true" reads as false, as does null.
        val cached = (root["cached"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true
        require(clipMime == "audio/mpeg") { "mime" }
        require(ChatEnvelope.isSha256Hex(sha256)) { "sha256" }
        // The declared size is bounded to 1 to 262144 bytes (256 KiB) before any base64 is
        // decoded, so an oversized claim is rejected first.
        require(size in 1L..262_144L) { "size" }
        val bytes = fromBase64(string(root, "b64"))
        require(bytes.size.toLong() == size) { "size" }
        // The hash is checked last, only once the decoded length matches.
        require(ChatEnvelope.sha256Hex(bytes) == sha256) { "sha256" }
        return TtsClip(clipMime, sha256, size, bytes, cached)
    }
}
