package video.pose.app.album

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The named items of a clip's metadata exchanged with peers, addressed by item name.
 * There is exactly one encoder and one decoder per item. Inbound values are bounded and
 * validated here, so a malformed or oversized item is refused rather than stored.
 *
 * Favorite and hidden are two separate items, each with its own decoder.
 */
object ClipMetadataItems {
    // Length limits for inbound text.
    const val MAX_CUE = 80
    /**
     * Limits compare String.length, which counts UTF-16 units, so a character outside the BMP
     * counts as two.
     */
    const val MAX_TEXT = 2000
    const val MAX_SHORT = 40

    const val RUN_TRIM = "trim"

    /** Backup key of the shared cue queue. */
    val CUE_KEY = ClipKey("account", "cues")

    /** Backup key of the phone identities: name, color and icon travel as one item. */
    val PHONE_KEY = ClipKey("account", "phones")

    // Backup key of the camera rotations.
    val ROTATE_KEY = ClipKey("account", "rotations")

    // Id grammar for mark and cue items.
    private val MARK_ID = Regex("[A-Za-z0-9-]{1,64}")

    // Name grammar for frame, rotate and phone items: no path separators.
    private val ITEM_NAME = Regex("[A-Za-z0-9_.-]{1,128}")

    // A color or icon key: a lowercase label starting with a letter.
    private val KEY = Regex("[a-z][a-z0-9_-]{0,15}")

    /**
     * Each builder has a parser below that strips the same prefix, e.g. markItem("a1") gives
     * "mark:a1" and markId gives back "a1".
     */
    fun markItem(id: String) = "mark:$id"

    fun frameItem(cameraId: String) = "frame:$cameraId"

    fun rotateItem(cameraId: String) = "rotate:$cameraId"

    fun cueItem(id: String) = "cue:$id"

    fun phoneItem(deviceId: String) = "phone:$deviceId"

    /** A mark item back to its id; the id must match [MARK_ID]. */
    fun markId(item: String): String? =
        item.takeIf { it.startsWith("mark:") }?.substring(5)?.takeIf { MARK_ID.matches(it) }

    /** A rotate item back to its camera; the camera must match [ITEM_NAME]. */
    fun rotateCamera(item: String): String? =
        item.takeIf { it.startsWith("rotate:") }?.substring(7)?.takeIf { ITEM_NAME.matches(it) }

    /**
     * The rotation wire shape: `rotation` and `setAtMs`, or JsonNull when there is no row.
     */
    fun encodeRotation(row: CameraRotationRow?) =
        if (row == null) JsonNull
        else buildJsonObject {
            put("rotation", row.rotation)
            put("setAtMs", row.setAtMs)
        }

    fun decodeRotation(v: JsonElement): CameraRotation? {
        if (v is JsonNull) return null
        val o = v as? JsonObject ?: throw IllegalArgumentException("rotate")
        // The key set must match exactly; a missing or extra key is refused, not ignored.
        if (o.keys != setOf("rotation", "setAtMs")) throw IllegalArgumentException("fields")
        // long_ rejects anything but a non-string integer primitive with IllegalArgumentException
        val rotation = long_(o["rotation"])
        val at = long_(o["setAtMs"])
        // Range is checked on the Long before toInt(), so a value such as 2^32 + 1 cannot wrap
        // into 0..3.
        if (rotation !in 0..3 || at < 0) throw IllegalArgumentException("rotate")
        return CameraRotation(rotation.toInt(), at)
    }

    /**
     * substring(6) drops "frame:", and the rest must match ITEM_NAME or the result is null.
     */
    fun frameCamera(item: String): String? =
        item.takeIf { it.startsWith("frame:") }?.substring(6)?.takeIf { ITEM_NAME.matches(it) }

    fun cueId(item: String): String? =
        item.takeIf { it.startsWith("cue:") }?.substring(4)?.takeIf { MARK_ID.matches(it) }

    fun phoneDevice(item: String): String? =
        item.takeIf { it.startsWith("phone:") }?.substring(6)?.takeIf { ITEM_NAME.matches(it) }

    // The trim, frame and rotate item kinds.
    fun isNewKind(item: String) = item == RUN_TRIM || item.startsWith("frame:") || item.startsWith("rotate:")

    /** Whether [item] is a rotate item. */
    fun isRotation(item: String) = item.startsWith("rotate:")

    // Exact key sets of a cue: without a position, and with one.
    private val CUE_SIX: Set<String> = setOf("text", "pinned", "pinnedAtMs", "createdAtMs", "sessionId", "runId")
    private val CUE_NINE: Set<String> = CUE_SIX + setOf("cameraId", "streamId", "sourcePtsUs")

    /**
     * The cue wire shape, or JsonNull when there is no row. The clip and position keys are always
     * present and null when absent; a position is written only for a card bound to a clip.
     */
    fun encodeCue(row: CueCardRow?): JsonElement =
        if (row == null) JsonNull
        else {
            val sessionId = row.sessionId
            val runId = row.runId
            val clip = run {
                if (sessionId != null && runId != null) ClipKey(sessionId, runId) else null
            }
            val at = run {
                val cameraId = row.cameraId
                val streamId = row.streamId
                val ptsUs = row.sourcePtsUs
                if (cameraId != null && streamId != null && ptsUs != null) CuePosition(cameraId, streamId, ptsUs)
                else null
            }
            // The encoder runs the same content check as decodeCue, so it never sends a cue that a
            // peer would refuse.
            if (!validCueContent(row.text, clip, at)) throw IllegalArgumentException("highlight")
            buildJsonObject {
                put("text", row.text)
                put("pinned", row.pinned)
                put("pinnedAtMs", row.pinnedAtMs)
                put("createdAtMs", row.createdAtMs)
                // Both keys are written even when null, so the encoded key set is always the
                // nine-key form.
                if (sessionId != null && runId != null) {
                    put("sessionId", sessionId)
                    put("runId", runId)
                } else {
                    put("sessionId", JsonNull)
                    put("runId", JsonNull)
                }
                // A position is written only together with a clip, matching decodeCue's rule that
                // a position needs a clip.
                if (at != null && sessionId != null && runId != null) {
                    put("cameraId", row.cameraId)
                    put("streamId", row.streamId)
                    put("sourcePtsUs", row.sourcePtsUs)
                } else {
                    put("cameraId", JsonNull)
                    put("streamId", JsonNull)
                    put("sourcePtsUs", JsonNull)
                }
                // key always present; a card that is not done says 0
                put("doneAtMs", row.doneAtMs ?: 0L)
            }
        }

    fun decodeCue(id: String, v: JsonElement): CueCard? {
        if (v is JsonNull) return null
        val o = v as? JsonObject ?: throw IllegalArgumentException("cue")
        // `doneAtMs` is optional on the wire, so it sits outside the exact-key check.
        val fields = o.keys - setOf("doneAtMs")
        // After dropping doneAtMs, the keys must be exactly the six or the nine. Any other count,
        // such as seven, is refused.
        if (fields != CUE_SIX && fields != CUE_NINE) throw IllegalArgumentException("fields")
        val cueText = text(o["text"])
        if (cueText.length > MAX_CUE) throw IllegalArgumentException("text")
        // A boolean must be a JSON literal; "true" as a string and 1 as a number are both refused.
        val pinned = (o["pinned"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
            ?: throw IllegalArgumentException("pinned")
        val pinnedAtMs = long_(o["pinnedAtMs"])
        if (pinnedAtMs < 0) throw IllegalArgumentException("pinnedAtMs")
        val createdAtMs = long_(o["createdAtMs"])
        if (createdAtMs < 0) throw IllegalArgumentException("createdAtMs")
        // A negative value is refused; 0 reads as not done.
        val doneAtMs = (if (o.containsKey("doneAtMs")) long_(o["doneAtMs"]) else 0L)
            .also { if (it < 0) throw IllegalArgumentException("doneAtMs") }
            .takeIf { it > 0 }
        // Both keys are guaranteed present by the key-set check, and JsonNull reads as no clip.
        val sessionId = o["sessionId"]?.let { if (it is JsonNull) null else text(it) }
        val runId = o["runId"]?.let { if (it is JsonNull) null else text(it) }
        // the clip is all-or-nothing: session and run are both present or both absent
        if ((sessionId == null) != (runId == null)) throw IllegalArgumentException("clip")
        // The six-key form carries no position. In the nine-key form the keys exist but may all be
        // JsonNull.
        val at = if (fields != CUE_NINE) null
        else {
            // all three position fields or none; a position needs a clip
            val present = listOf(o["cameraId"], o["streamId"], o["sourcePtsUs"])
                .count { it != null && it !is JsonNull }
            when (present) {
                0 -> null
                // The nine-key check guarantees the three keys exist, so only JsonNull values
                // lower this count.
                3 -> {
                    if (sessionId == null) throw IllegalArgumentException("clip")
                    val cameraId = text(o["cameraId"])
                    val streamId = text(o["streamId"])
                    val ptsUs = long_(o["sourcePtsUs"])
                    if (ptsUs < 0) throw IllegalArgumentException("sourcePtsUs")
                    CuePosition(cameraId, streamId, ptsUs)
                }
                else -> throw IllegalArgumentException("position")
            }
        }
        // runId is non-null whenever sessionId is, by the all-or-nothing check above.
        if (!validCueContent(cueText, sessionId?.let { ClipKey(it, runId!!) }, at))
            throw IllegalArgumentException("highlight")
        return CueCard(
            id = id,
            text = cueText,
            clip = sessionId?.let { ClipKey(it, runId!!) },
            pinned = pinned,
            pinnedAtMs = pinnedAtMs,
            createdAtMs = createdAtMs,
            position = at,
            doneAtMs = doneAtMs,
        )
    }

    /**
     * The phone wire shape, or JsonNull when there is no row or the identity is the default one.
     */
    fun encodePhone(row: AlbumNameRow?): JsonElement =
        row?.takeUnless { PhoneIdentity(it.name, it.color, it.icon).isDefault }?.let { p ->
            buildJsonObject {
                put("name", p.name)
                // The keys are written as explicit JsonNull because decodePhone requires exactly
                // name, color and icon.
                if (p.color == null) put("color", JsonNull) else put("color", p.color)
                if (p.icon == null) put("icon", JsonNull) else put("icon", p.icon)
            }
        } ?: JsonNull

    fun decodePhone(v: JsonElement): PhoneIdentity? {
        if (v is JsonNull) return null
        val o = v as? JsonObject ?: throw IllegalArgumentException("phone")
        // color and icon must be present as keys even when null.
        if (o.keys != setOf("name", "color", "icon")) throw IllegalArgumentException("fields")
        val name = text(o["name"])
        if (name.length > MAX_SHORT) throw IllegalArgumentException("name")
        return PhoneIdentity(name, decodePhoneKey(o, "color"), decodePhoneKey(o, "icon"))
    }

    // one grammar for color and icon: a lowercase key, or absent
    private fun decodePhoneKey(o: JsonObject, field: String): String? =
        o[field]?.takeIf { it !is JsonNull }?.let { text(it).takeIf(KEY::matches) ?: throw IllegalArgumentException(field) }

    // `note` and `mark:<id>` carry free text
    fun isText(item: String) = item == "note" || item.startsWith("mark:")

    /** The shared scalar items. */
    fun isSharedScalar(item: String) = item in setOf("favorite", "action", "hidden")

    fun encode(
        item: String,
        review: ClipReviewRow?,
        marks: List<ClipReviewMarkRow>,
        trim: ClipTrimRow?,
        title: String?,
        runTrim: RunTrimRow? = null,
    ): JsonElement = when {
        // A missing review encodes as false, and decodeFavorite reads JsonNull as false too.
        item == "favorite" -> JsonPrimitive(review?.favorite == true)
        // Blank and absent text both encode as JsonNull, so peers cannot tell them apart.
        item == "note" -> review?.note?.takeIf(String::isNotBlank)?.let(::JsonPrimitive) ?: JsonNull
        item == "action" -> review?.action?.takeIf(String::isNotBlank)?.let(::JsonPrimitive) ?: JsonNull
        item == "title" -> title?.takeIf(String::isNotBlank)?.let(::JsonPrimitive) ?: JsonNull
        item.startsWith("mark:") -> {
            // A malformed id throws, while a valid id with no stored mark encodes as JsonNull.
            val id = markId(item) ?: throw IllegalArgumentException("item")
            marks.firstOrNull { it.id == id }?.let { m ->
                buildJsonObject {
                    put("cameraId", m.cameraId)
                    put("streamId", m.streamId)
                    put("sourcePtsUs", m.sourcePtsUs)
                    put("text", m.text)
                }
            } ?: JsonNull
        }
        item == RUN_TRIM -> runTrim?.let { buildJsonObject { put("fromMs", it.fromMs); put("toMs", it.toMs) } } ?: JsonNull
        item.startsWith("frame:") -> {
            val cam = frameCamera(item) ?: throw IllegalArgumentException("item")
            // an unparseable stored frame encodes as JsonNull rather than failing
            trim?.takeIf { it.cameraId == cam }?.frameJson
                ?.let { runCatching { ClipFrame.decode(Json.parseToJsonElement(it)) }.getOrNull() }
                ?.encode()
                ?.let { return it }
            JsonNull
        }
        else -> throw IllegalArgumentException("item")
    }

    private fun text(v: JsonElement?): String =
        (v as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw IllegalArgumentException("string")

    /**
     * A string "5" is refused, as are 1.5, true and integers beyond the Long range, because
     * longOrNull yields null for them.
     */
    private fun long_(v: JsonElement?): Long =
        (v as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: throw IllegalArgumentException("integer")

    fun decodeFavorite(v: JsonElement): Boolean =
        if (v is JsonNull) false else (v as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
            ?: throw IllegalArgumentException("favorite")

    fun decodeHidden(v: JsonElement): Boolean =
        if (v is JsonNull) false else (v as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
            ?: throw IllegalArgumentException("hidden")

    fun decodeNote(v: JsonElement): String =
        text(v).also { if (it.length > MAX_TEXT) throw IllegalArgumentException("note") }

    fun decodeShort(v: JsonElement): String =
        text(v).also { if (it.length > MAX_SHORT) throw IllegalArgumentException("short") }

    fun decodeMark(id: String, v: JsonElement): ClipReviewMark? {
        if (v is JsonNull) return null
        val o = v as? JsonObject ?: throw IllegalArgumentException("mark")
        if (o.keys != setOf("cameraId", "streamId", "sourcePtsUs", "text"))
            throw IllegalArgumentException("fields")
        val pts = long_(o["sourcePtsUs"])
        if (pts < 0) throw IllegalArgumentException("sourcePtsUs")
        return ClipReviewMark(id, text(o["cameraId"]), text(o["streamId"]), pts, text(o["text"]).also {
            if (it.length > MAX_TEXT) throw IllegalArgumentException("text")
        })
    }

    fun decodeRunTrim(v: JsonElement): RunTrim? {
        if (v is JsonNull) return null
        val o = v as? JsonObject ?: throw IllegalArgumentException("trim")
        if (o.keys != setOf("fromMs", "toMs"))
            throw IllegalArgumentException("fields")
        return RunTrim(long_(o["fromMs"]), long_(o["toMs"]))
    }

    fun decodeFrame(v: JsonElement): ClipFrame? = if (v is JsonNull) null else ClipFrame.decode(v)
}
