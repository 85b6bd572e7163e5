/*
 * Converts between search requests and the JSON text of the media-search v1 wire format. encode
 * checks the request's limits, then builds the body in a fixed key order and leaves out optional
 * keys that are empty, null or false. decode parses a page item by item: an item or match missing
 * a required field is dropped, not the whole page. The private string and long helpers tell quoted
 * from unquoted primitives, so a value with the wrong JSON type reads as absent.
 */
package video.pose.app.ui.media

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Wire mapping for the media-search v1 contract. */
object MediaSearchWire {
    /**
     * The length limit applies after trimming, so 195 characters wrapped in 10 spaces still pass.
     */
    const val MAX_Q = 200

    /**
     * Used only by decode; with isLenient false, non-standard JSON such as unquoted strings makes
     * parsing throw.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = false
    }

    fun encode(request: MediaSearchRequest): String {
        val q = request.q.trim()
        // A blank query is allowed only for favorites searches; each failed require throws
        // IllegalArgumentException whose message names the offending field.
        require(q.isNotEmpty() || request.favorites) { "q" }
        require(q.length <= MAX_Q) { "q" }
        require(request.limit in 1..50) { "limit" }
        require(request.people.size <= 8) { "people" }
        // Only an explicit id list has a size cap; Mine carries no ids.
        if (request.channels is MediaChannels.Ids) {
            require(request.channels.ids.size <= 16) { "channels" }
        }
        val body = buildJsonObject {
            put("v", MEDIA_SEARCH_VERSION)
            put("q", q)
            when (val ch = request.channels) {
                MediaChannels.Mine -> put("channels", "mine")
                is MediaChannels.Ids -> putJsonArray("channels") {
                    ch.ids.forEach { add(JsonPrimitive(it)) }
                }
            }
            put("public", request.public)
            put("semantic", request.semantic)
            // favorites is written only when true, so false and absent mean the same on the wire,
            // while public and semantic are always written.
            if (request.favorites) put("favorites", true)
            if (request.types.isNotEmpty()) {
                putJsonArray("types") { request.types.forEach { add(JsonPrimitive(it)) } }
            }
            if (request.people.isNotEmpty()) {
                putJsonArray("people") { request.people.forEach { add(JsonPrimitive(it)) } }
            }
            request.fromMs?.let { put("fromMs", it) }
            request.toMs?.let { put("toMs", it) }
            request.folder?.let { f ->
                putJsonObject("folder") {
                    put("scope", f.scope)
                    put("id", f.id)
                }
            }
            put("limit", request.limit)
            request.cursor?.let { put("cursor", it) }
        }
        return body.toString()
    }

    fun decode(text: String): MediaSearchPage {
        val body = json.parseToJsonElement(text) as? JsonObject
            ?: throw IllegalArgumentException("body")
        val items = body["items"] as? JsonArray ?: throw IllegalArgumentException("items")
        // Only a primitive whose content is exactly "true" sets semantic, which covers both the
        // boolean true and the string "true"; a missing key gives false.
        val semantic = (body["semantic"] as? JsonPrimitive)?.contentOrNull == "true"
        val decoded = buildList {
            for (element in items) {
                val o = element as? JsonObject ?: continue
                // runCatching drops just this item when item throws for a missing key or type.
                runCatching { add(item(o)) }
            }
        }
        return MediaSearchPage(
            semantic = semantic,
            items = decoded,
            nextCursor = body.string("nextCursor").orEmpty().ifEmpty { null },
        )
    }

    private fun item(o: JsonObject): MediaSearchItem {
        val scope = o["scope"] as? JsonObject
        // group is read only for channel scopes; a missing scope object yields null because string
        // accepts a null receiver.
        val group = if (scope.string("kind") == "channel") scope.string("group") else null
        val matches = buildList {
            for (element in (o["matches"] as? JsonArray).orEmpty()) {
                val m = element as? JsonObject ?: continue
                runCatching { add(match(m)) }
            }
        }
        // Only key and type are required. atMs falls back to 0 and score to 0.0; score is parsed
        // from the primitive's content, so 0.5 and "0.5" both work, while atMs must be an unquoted
        // number.
        return MediaSearchItem(
            key = o.string("key") ?: throw IllegalArgumentException("key"),
            type = o.string("type") ?: throw IllegalArgumentException("type"),
            group = group,
            riderId = o.string("riderId"),
            sessionId = o.string("sessionId"),
            runId = o.string("runId"),
            demoId = o.string("demoId"),
            title = o.string("title"),
            personId = o.string("personId"),
            person = o.string("person"),
            atMs = o.long("atMs") ?: 0L,
            score = ((o["score"] as? JsonPrimitive)?.contentOrNull)?.toDoubleOrNull() ?: 0.0,
            openAtMs = o.long("openAtMs"),
            matches = matches,
            favorite = (o["favorite"] as? JsonPrimitive)?.contentOrNull == "true",
        )
    }

    /**
     * A missing field throws and the caller skips this match; snippet defaults to empty.
     */
    private fun match(m: JsonObject): MediaMatch =
        MediaMatch(
            field = m.string("field") ?: throw IllegalArgumentException("field"),
            snippet = m.string("snippet").orEmpty(),
            marks = buildList {
                // Each mark is a [start, length] pair; non-arrays and pairs lacking two ints are
                // skipped, so [[3,4],[1],"x"] yields only (3, 4).
                for (element in (m["marks"] as? JsonArray).orEmpty()) {
                    val pair = (element as? JsonArray) ?: continue
                    val start = (pair.getOrNull(0) as? JsonPrimitive)?.intOrNull ?: continue
                    val len = (pair.getOrNull(1) as? JsonPrimitive)?.intOrNull ?: continue
                    add(start to len)
                }
            },
            t0Ms = m.long("t0Ms"),
            t1Ms = m.long("t1Ms"),
            authorId = m.string("authorId"),
            author = m.string("author"),
            itemId = m.string("itemId"),
            streamId = m.string("streamId"),
            spanId = m.string("spanId"),
            cameraId = m.string("cameraId"),
        )
}

/**
 * Returns content only for quoted JSON strings; numbers, booleans, JSON null and objects give
 * null.
 */
private fun kotlinx.serialization.json.JsonObject?.string(name: String): String? =
    ((this?.get(name)) as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * Rejects quoted values, so "123" gives null while 123 gives 123; 1.5 also gives null through
 * longOrNull.
 */
private fun kotlinx.serialization.json.JsonObject?.long(name: String): Long? =
    ((this?.get(name)) as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

/**
 * Sent as "v" in every request body.
 */
const val MEDIA_SEARCH_VERSION = "media-search-v1"
