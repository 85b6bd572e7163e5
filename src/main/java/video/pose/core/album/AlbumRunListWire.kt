/*
 * Strictly checks a JSON run list page and converts it into an AlbumRunListPage. decode checks the
 * body size, the version and the exact top-level keys, then hands each non-call item to run, which
 * passes each contribution to contribution. The helpers shape, text, id, longOrNull and array
 * enforce key sets and JSON types: identifiers and 64-bit values must arrive as JSON strings,
 * while counts, ordinals and the version must arrive as JSON numbers. Any violation throws an
 * exception whose message names the failing field, so no partial page is ever returned.
 */
package video.pose.core.album

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

object AlbumRunListWire {
    const val VERSION = 1
    const val MAX_BODY_BYTES = 262_144
    const val MAX_LIMIT = 100
    const val DEFAULT_LIMIT = 50
    const val MAX_ID_BYTES = 512
    const val MAX_CURSOR_CHARS = 2_048
    const val MAX_TITLE_CHARS = 40
    const val MAX_CAMERAS = 8
    /**
     * MAX_CAMERAS separates "full" runs, which list every camera, from "overflow" runs, whose
     * count runs from MAX_CAMERAS + 1 up to this bound.
     */
    const val MAX_CAMERA_COUNT = 65_535

    /**
     * Disallows leading zeros and allows up to 19 digits; some 19-digit values exceed
     * Long.MAX_VALUE, and longOrNull rejects those.
     */
    private val LONG = Regex("0|[1-9][0-9]{0,18}")
    /**
     * Accepts only 1 to 99999, so zero, negative, fractional or exponent forms fail before
     * intOrNull runs.
     */
    private val INT = Regex("[1-9][0-9]{0,4}")
    private val CURSOR = Regex("[A-Za-z0-9_.-]{1,2048}")
    private val STATUS = Regex("[A-Z_]{1,32}")
    private val POSTER = Regex("[0-9a-f]{64}")
    /**
     * Accepts ordinals from 1 to 999,999,999.
     */
    private val INT_ORDINAL = Regex("[1-9][0-9]{0,8}")

    /** Decodes a run list page to the internal model. */
    fun decode(text: String): AlbumRunListPage {
        // The limit counts UTF-8 bytes of the raw text and is checked before any parsing.
        require(text.toByteArray(Charsets.UTF_8).size <= MAX_BODY_BYTES) { "run list too large" }
        val body = Json.parseToJsonElement(text) as? JsonObject
            ?: throw IllegalArgumentException("run list is not an object")
        require(
            (body["v"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull == VERSION
        ) { "unknown run list version" }
        // Unknown ordinal semantics are a protocol break, not an optional extension.
        shape(body.filterKeys { it != "ordinals" }, "v", "snapshot", "next", "items")
        if (body.containsKey("ordinals")) {
            require((body["ordinals"] as? JsonPrimitive)?.takeIf { it.isString }?.content == "v1") {
                "ordinals"
            }
        }
        // "next" must be present; an explicit null means there is no further page, and anything
        // else must be a cursor string.
        val next = if (body["next"] is JsonNull) null else text(body, "next").also {
            require(CURSOR.matches(it)) { "next" }
        }
        // mapNotNull drops call items after their ids are checked, so they count toward neither
        // the item cap nor the duplicate check.
        val items = array(body, "items").mapNotNull { element ->
            val item = element as? JsonObject ?: throw IllegalArgumentException("item")
            if ((item["origin"] as? JsonPrimitive)?.takeIf { it.isString }?.content == "call") {
                // Call runs have their identities validated but are not rendered by this model.
                id(item, "sessionId")
                id(item, "runId")
                null
            } else run(item)
        }
        // Duplicates are judged on the (sessionId, runId) pair, so two runs may share a runId
        // under different sessions.
        require(items.size <= MAX_LIMIT && items.map { it.sessionId to it.runId }.distinct().size == items.size) { "items" }
        // The snapshot is read last and must be a non-null numeric string.
        return AlbumRunListPage(longOrNull(body, "snapshot") ?: throw IllegalArgumentException("snapshot"), next, items)
    }

    private fun run(item: JsonObject): ServerRun {
        // Only the object type of feedbackSummary is checked; its contents are not read.
        if (item.containsKey("feedbackSummary")) {
            require(item["feedbackSummary"] is JsonObject) { "feedbackSummary" }
        }
        // After the optional keys are removed, the item must hold exactly these nine keys.
        shape(
            item.filterKeys {
                it !in listOf(
                    "media", "posters", "posterFrames", "framedPosters", "fileImport",
                    "riderOrdinal", "feedbackSummary",
                )
            },
            "sessionId", "runId", "createdWallEpochMs", "dateQuality", "origin", "defaultTitle",
            "cameraCount", "detail", "contributions",
        )
        val contributions = array(item, "contributions").map { element ->
            contribution(element as? JsonObject ?: throw IllegalArgumentException("contribution"))
        }
        val count = (item["cameraCount"] as? JsonPrimitive)
            ?.takeIf { !it.isString && INT.matches(it.content) }
            ?.intOrNull ?: throw IllegalArgumentException("cameraCount")
        // For example, "full" with cameraCount 3 needs three contributions with distinct
        // cameraIds, while "overflow" with cameraCount 12 needs an empty contributions array.
        when (text(item, "detail")) {
            "full" -> require(
                count in 1..MAX_CAMERAS && contributions.size == count &&
                    contributions.map { it.cameraId }.distinct().size == count
            ) { "contributions" }
            "overflow" -> require(count in MAX_CAMERAS + 1..MAX_CAMERA_COUNT && contributions.isEmpty()) { "overflow" }
            else -> throw IllegalArgumentException("detail")
        }
        val origin = RunOrigin.ofWire(text(item, "origin")) ?: throw IllegalArgumentException("origin")
        // Audio runs are Import-only.
        val audio = when (if (item.containsKey("media")) text(item, "media") else "video") {
            "video" -> false
            "audio" -> true.also { require(origin == RunOrigin.IMPORT) { "media" } }
            else -> throw IllegalArgumentException("media")
        }
        return ServerRun(
            sessionId = id(item, "sessionId"),
            runId = id(item, "runId"),
            createdWallEpochMs = longOrNull(item, "createdWallEpochMs"),
            dateQuality = ServerDateQuality.ofWire(text(item, "dateQuality"))
                ?: throw IllegalArgumentException("dateQuality"),
            contributions = contributions,
            cameraCount = count,
            origin = origin,
            defaultTitle = title(item, origin),
            audio = audio,
            posters = posters(item, contributions),
            fileImport = item.takeIf { it.containsKey("fileImport") }?.let {
                val flag = it["fileImport"] as? JsonPrimitive ?: error("fileImport")
                // Only the bare JSON literals true and false pass; the strings "true" and "false"
                // are rejected.
                require(!flag.isString && flag.content in listOf("true", "false")) { "fileImport" }
                flag.content == "true"
            },
            riderOrdinal = item.takeIf { it.containsKey("riderOrdinal") }?.let {
                // A rider ordinal is accepted only on Recording runs, and its value must be a JSON
                // number.
                require(origin == RunOrigin.RECORDING) { "riderOrdinal" }
                (it["riderOrdinal"] as? JsonPrimitive)
                    ?.takeIf { primitive -> !primitive.isString && INT_ORDINAL.matches(primitive.content) }
                    ?.content?.toLong() ?: throw IllegalArgumentException("riderOrdinal")
            },
        )
    }

    private fun contribution(c: JsonObject): ServerRunContribution {
        // All nine keys are required, even those whose values may be null.
        shape(
            c,
            "cameraId", "access", "executionStatus", "coverageVersion", "availabilitySummary", "checkedAt",
            "presentationNotices", "playableDurationMs", "expiresAt",
        )
        val access = when (text(c, "access")) {
            "paired" -> AlbumPairing.PAIRED
            "unknown" -> AlbumPairing.UNKNOWN
            "unpaired" -> AlbumPairing.UNPAIRED
            else -> throw IllegalArgumentException("access")
        }
        val availability = ServerRunAvailability.ofWire(text(c, "availabilitySummary"))
            ?: throw IllegalArgumentException("availabilitySummary")
        // executionStatus is checked for form here and in the pairing rule, but it is not stored
        // in the result.
        require(c["executionStatus"] is JsonNull || STATUS.matches(text(c, "executionStatus"))) { "executionStatus" }
        val coverageVersion = longOrNull(c, "coverageVersion")
        val notices = array(c, "presentationNotices").map {
            RunNotice.ofWire(
                (it as? JsonPrimitive)?.takeIf { primitive -> primitive.isString }?.content
                    ?: throw IllegalArgumentException("presentationNotices")
            ) ?: throw IllegalArgumentException("presentationNotices")
        }
        // checkedAt and expiresAt are parsed only to check their form.
        longOrNull(c, "checkedAt")
        val playable = longOrNull(c, "playableDurationMs")
        longOrNull(c, "expiresAt")
        // A contribution that is not paired must carry no camera facts: null status, coverage and
        // playable duration, UNKNOWN availability and no notices.
        require(
            access == AlbumPairing.PAIRED || (
                c["executionStatus"] is JsonNull && coverageVersion == null &&
                    availability == ServerRunAvailability.UNKNOWN && notices.isEmpty() &&
                    playable == null
                )
        ) { "Camera facts without a pairing" }
        // Repeated notices collapse into one entry when converted to a set.
        return ServerRunContribution(id(c, "cameraId"), access, availability, coverageVersion, notices.toSet(), playable)
    }

    private fun title(item: JsonObject, origin: RunOrigin): String? =
        if (item["defaultTitle"] is JsonNull) null else {
            text(item, "defaultTitle").also {
                require(
                    origin == RunOrigin.IMPORT && it.isNotEmpty() &&
                        it.codePointCount(0, it.length) <= MAX_TITLE_CHARS
                ) { "defaultTitle" }
            }
        }

    private fun posters(item: JsonObject, contributions: List<ServerRunContribution>): Map<String, String> {
        // A missing posters key gives an empty map. For overflow runs, contributions is empty, so
        // any poster key is rejected.
        val poster = item["posters"] ?: return emptyMap()
        val objectPoster = poster as? JsonObject ?: throw IllegalArgumentException("posters")
        val cameras = contributions
            .map { it.cameraId }
            .toHashSet()
        return objectPoster.entries.associate { (camera, id) ->
            require(camera in cameras) { "posters" }
            // Each value must be a 64-character lowercase hex string keyed by a camera listed in
            // contributions.
            val digest = (id as? JsonPrimitive)?.takeIf { primitive ->
                primitive.isString && POSTER.matches(primitive.content)
            }?.content ?: throw IllegalArgumentException("posters")
            camera to digest
        }
    }

    private fun shape(value: Map<String, *>, vararg names: String) {
        // The key sets must match exactly; a key that is present with a null value still counts as
        // present.
        require(value.keys == names.toSet()) { "fields" }
    }

    private fun text(value: JsonObject, name: String): String =
        (value[name] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw IllegalArgumentException(name)

    private fun id(value: JsonObject, name: String): String =
        text(value, name).also {
            // The limit is in UTF-8 bytes, so 200 three-byte characters (600 bytes) fail.
            require(it.isNotEmpty() && it.toByteArray(Charsets.UTF_8).size <= MAX_ID_BYTES) { name }
        }

    private fun longOrNull(value: JsonObject, name: String): Long? {
        // Only an explicit JSON null yields null; a missing key reaches text and throws.
        if (value[name] is JsonNull) return null
        val raw = text(value, name)
        require(LONG.matches(raw)) { name }
        // A digit string that matches the pattern but overflows Long, such as 9999999999999999999,
        // gives null here and is rejected.
        return raw.toLongOrNull() ?: throw IllegalArgumentException(name)
    }

    private fun array(value: JsonObject, name: String) =
        value[name] as? JsonArray ?: throw IllegalArgumentException(name)
}
