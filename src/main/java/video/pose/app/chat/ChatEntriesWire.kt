/*
 * Converts between JSON wire text and the entry types for three exchanges: building and reading
 * batch requests, reading paged bin listings, and decoding a peer's change frames. All parsing
 * goes through kotlinx JSON elements. The private str and num helpers throw when a field is
 * missing or has the wrong JSON type. The public decoders wrap that in runCatching, so a bad body
 * gives null or false, while change lets the exception reach its caller. Strings must be JSON
 * strings and numbers must be unquoted primitives, so a quoted "5" is not read as a number.
 */
package video.pose.app.chat

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Codec for the entries batch and bin page wire bodies. Malformed bodies
 * decode to null (or false for [batchMore]); [change] throws instead.
 */
object ChatEntriesWire {
    /** Maximum number of refs in one batch request. */
    const val MAX_BATCH: Int = 200

    /** Maximum number of ids per restore read. */
    const val MAX_RESTORE_READ: Int = 50

    /**
     * With all set, the entries array is left out and refs is ignored. Otherwise a null refs gives
     * an empty array, and distinct drops later duplicates while keeping first-seen order, so refs
     * [A, B, A] send entries [A, B].
     */
    fun batchBody(
        group: String,
        refs: List<EntryRef>?,
        all: Boolean = false,
    ): String =
        buildJsonObject {
            put("group", group)
            if (all) {
                put("all", true)
            } else {
                put(
                    "entries",
                    buildJsonArray {
                        for (ref in (refs ?: emptyList()).distinct()) {
                            add(
                                buildJsonObject {
                                    put("type", ref.type)
                                    put("id", ref.id)
                                },
                            )
                        }
                    },
                )
            }
        }.toString()

    /** The refs a batch request asks for, or null if the body is malformed. */
    fun batchAnswer(body: String): List<EntryRef>? =
        runCatching {
            // A missing "entries" key fails the `!!` and decodes to null. Any element that is not
            // an object, or that lacks a string type or id, also fails the whole list, unlike
            // binPage, which skips bad items.
            Json.parseToJsonElement(body).jsonObject["entries"]!!.jsonArray.map {
                val o = it.jsonObject
                EntryRef(str(o, "type"), str(o, "id"))
            }
        }.getOrNull()

    /**
     * True only for a JSON boolean true; a missing key, a quoted "true" or an unparseable body all
     * give false.
     */
    fun batchMore(body: String): Boolean =
        runCatching {
            (Json.parseToJsonElement(body).jsonObject["more"] as? JsonPrimitive)
                ?.booleanOrNull == true
        }.getOrDefault(false)

    /** One decoded page; null = malformed. Items of unknown type are skipped. */
    fun binPage(body: String): BinPage? =
        runCatching {
            val root = Json.parseToJsonElement(body).jsonObject
            val items =
                root["items"]!!.jsonArray.mapNotNull { el ->
                    val o = el as? JsonObject ?: return@mapNotNull null
                    // A missing or non-string "type" throws inside str and turns the whole page
                    // into null; only a present but unrecognised type skips just this item.
                    when (str(o, "type")) {
                        "message" -> {
                            // Any missing required field here fails the whole page; only
                            // deletedBy, envelope and sig may be absent.
                            BinItem.Message(
                                str(o, "id"),
                                str(o, "kind"),
                                num(o, "seq"),
                                str(o, "sender"),
                                num(o, "sentAt"),
                                num(o, "deletedAt"),
                                num(o, "expiresAt"),
                                strOrNull(o, "deletedBy"),
                                strOrNull(o, "envelope"),
                                strOrNull(o, "sig"),
                            )
                        }
                        "call" -> {
                            // endedAt, initialMode and createdBy may be absent. A missing spans
                            // counts as 0.
                            BinItem.Call(
                                str(o, "id"),
                                strOrNull(o, "initialMode"),
                                num(o, "createdAt"),
                                numOrNull(o, "endedAt"),
                                strOrNull(o, "createdBy"),
                                // Display names of participants, minus those explicitly marked as not joined.
                                (o["participants"] as? JsonArray ?: emptyList()).mapNotNull { p ->
                                    val po = p as? JsonObject ?: return@mapNotNull null
                                    // A participant with no string displayName is dropped.
                                    val name = strOrNull(po, "displayName") ?: return@mapNotNull null
                                    val joined = po["joined"]
                                    // Only an explicit boolean false excludes the name. An absent,
                                    // null or non-boolean joined keeps it.
                                    if (joined != null &&
                                        (joined as? JsonPrimitive)?.booleanOrNull == false
                                    ) {
                                        null
                                    } else {
                                        name
                                    }
                                },
                                numOrNull(o, "spans")?.toInt() ?: 0,
                                num(o, "deletedAt"),
                                num(o, "expiresAt"),
                                strOrNull(o, "deletedBy"),
                            )
                        }
                        else -> {
                            null
                        }
                    }
                }
            // next is null when the key is absent or is not a string.
            BinPage(items, strOrNull(root, "next"))
        }.getOrNull()

    /** A peer's `changed` frame, decoded. Throws [IllegalArgumentException] when malformed. */
    fun change(o: JsonObject): EntriesChange {
        // Any op string that EntryOp.of does not map is rejected before the id lists are read.
        val op = EntryOp.of(str(o, "op")) ?: throw IllegalArgumentException("op")
        // An absent or non-array field gives an empty list, but any non-string element throws,
        // naming the field.
        fun ids(name: String): List<String> =
            (o[name] as? JsonArray ?: emptyList()).map {
                (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
                    ?: throw IllegalArgumentException(name)
            }
        // A missing or non-numeric "at" defaults to 0.
        return EntriesChange(op, ids("messages"), ids("calls"), numOrNull(o, "at") ?: 0)
    }

    private fun str(o: JsonObject, name: String): String =
        strOrNull(o, name) ?: throw IllegalArgumentException(name)

    private fun strOrNull(o: JsonObject, name: String): String? =
        (o[name] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    private fun num(o: JsonObject, name: String): Long =
        numOrNull(o, name) ?: throw IllegalArgumentException(name)

    /**
     * longOrNull gives null for fractional or out-of-range values such as 1.5, so num rejects
     * them.
     */
    private fun numOrNull(o: JsonObject, name: String): Long? =
        (o[name] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
}
