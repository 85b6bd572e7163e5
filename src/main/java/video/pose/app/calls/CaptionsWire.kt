package video.pose.app.calls

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Pure captions wire helpers: the one-request body-size bound and the server-feed parse.
 * Bodies are bounded in UTF-8 bytes, not characters.
 */
object CaptionsWire {
    /** One-request body byte ceiling. */
    const val MAX_BYTES = 22_000

    /** Per-request item ceiling. */
    const val MAX_ITEMS = 20

    /** Per-item text ceiling, enforced by [relayBody]. */
    const val MAX_TEXT = 400

    /**
     * The longest prefix of [items] whose one-request body stays under [MAX_BYTES]; the first item
     * is always taken so a request can make progress.
     */
    fun take(items: List<RelayItem>, generation: Int = 0): List<RelayItem> {
        var n = 0
        // The loop stops at MAX_ITEMS because relayBody would drop any further items.
        while (n < items.size && n < MAX_ITEMS) {
            // Each step rebuilds the whole candidate body with a 36-character request id, so its
            // UTF-8 size matches a sent body whose id has that length.
            val body = relayBody("00000000-0000-0000-0000-000000000000", generation, items.subList(0, n + 1))
            // The n > 0 guard keeps the first item even when it alone exceeds MAX_BYTES.
            if (n > 0 && body.toByteArray(Charsets.UTF_8).size > MAX_BYTES) break
            n++
        }
        return items.subList(0, n)
    }

    /** The JSON body the relay sends. */
    fun relayBody(requestId: String, generation: Int, items: List<RelayItem>) = buildJsonObject {
        put("requestId", requestId)
        put("connectionGeneration", generation)
        put(
            "items",
            buildJsonArray {
                for (it in items.take(MAX_ITEMS)) {
                    add(
                        buildJsonObject {
                            put("uid", it.uid)
                            put("sid", it.sid)
                            put("ts", it.ts)
                            // startAt is left out when it is zero or negative.
                            if (it.startAt > 0) put("startAt", it.startAt)
                            put("culture", it.culture.take(16))
                            // These caps count characters, not bytes: 20 items of 400 three-byte
                            // characters come to about 24,000 bytes, so take splits them.
                            put("text", it.text.take(MAX_TEXT))
                        },
                    )
                }
            },
        )
    }.toString()

    /** Decode a captions feed reply body. Tolerant: the envelope must carry a string `callId`
     *  (else not a feed), and malformed entries/translations are dropped rather than throwing.
     *  Null = not a feed. */
    fun feed(e: JsonElement): CaptionsFeed? {
        val o = e as? JsonObject ?: return null
        // A callId that is not a string, such as a number, means the reply is not a feed.
        val callId = (o["callId"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        val epoch = (o["epoch"] as? JsonPrimitive)?.longOrNull ?: 0L
        val arr = o["entries"] as? JsonArray
        // When entries is missing or not an array, seq is required and the feed has null entries.
        if (arr == null) {
            // Without entries, the reply carries only a sequence number.
            val tombstoneSeq = (o["seq"] as? JsonPrimitive)?.longOrNull ?: return null
            return CaptionsFeed(callId, epoch, null, tombstoneSeq)
        }
        // Entries without id or text are dropped, other fields fall back to defaults, and
        // translation values that are not strings are skipped.
        val entries = arr.mapNotNull { el ->
            val c = el as? JsonObject ?: return@mapNotNull null
            ServerEntry(
                seq = (c["seq"] as? JsonPrimitive)?.longOrNull ?: 0,
                id = (c["id"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null,
                speaker = (c["speaker"] as? JsonPrimitive)?.contentOrNull ?: "",
                at = (c["at"] as? JsonPrimitive)?.longOrNull ?: 0,
                lang = (c["lang"] as? JsonPrimitive)?.contentOrNull ?: "",
                text = (c["text"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null,
                tr = (c["tr"] as? JsonObject).orEmpty().mapValues {
                    (it.value as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
                }.mapNotNull { (k, v) -> v?.let { k to it } }.toMap(),
                state = (c["state"] as? JsonPrimitive)?.contentOrNull ?: "corrected",
            )
        }
        return CaptionsFeed(callId, epoch, entries, null)
    }
}
