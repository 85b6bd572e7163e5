package video.pose.app.album

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * The Watch picture: everything one Watch view has on screen, in thousandths, serialized as a compact
 * JSON object with a fixed set of keys.
 */
data class WatchPicture(
    val scaleK: Int = 1_000,
    val xK: Int = 0,
    val yK: Int = 0,
    val frame: ClipFrame? = null,
    val guide: CropRect? = null,
    val drawing: MarkDrawing? = null,
    val live: MarkDrawing.Shape? = null,
    val text: String = "",
    val markId: String? = null,
) {
    /**
     * Compact keys, arrays for the rectangle and fixed fields. `frame` `guide` `drawing` `live` `markId`
     * are null when unused; `guide` is `[left,top,w,h]`; `flipH` and `zoom` appear only when true;
     * `text` may be empty.
     */
    fun encode(): String = buildString {
        // All nine keys are always written in this fixed order, nulls included, because decode
        // rejects any object whose key set is not exactly these nine.
        append("{\"scaleK\":").append(scaleK).append(",\"xK\":").append(xK).append(",\"yK\":").append(yK)
        append(",\"frame\":")
        if (frame == null) append("null") else {
            // Only rotation and crop are always written inside frame; flipH and zoom are left out
            // when false.
            append("{\"rotation\":").append(frame.rotation).append(",\"crop\":")
            val crop = frame.crop
            if (crop != null) appendCrop(this, crop) else append("null")
            if (frame.flipH) append(",\"flipH\":true")
            // Zoom is meaningful only with a crop, so only then sent.
            if (frame.zoom && frame.crop != null) append(",\"zoom\":true")
            append('}')
        }
        append(",\"guide\":")
        // The guide is written as [leftK,topK,widthK,heightK], for example [100,200,500,400].
        if (guide != null) appendCrop(this, guide) else append("null")
        append(",\"drawing\":")
        append(drawing?.encode() ?: "null")
        append(",\"live\":")
        if (live != null) MarkDrawing.appendShape(this, live) else append("null")
        append(",\"text\":")
        // Text is always a JSON string, empty when unused and never null.
        quote(this, text)
        append(",\"markId\":")
        if (markId != null) quote(this, markId) else append("null")
        append('}')
    }

    /**
     * Parsing the encoded string back yields exactly the tree a reader would get.
     */
    fun json(): JsonElement = Json.parseToJsonElement(encode())

    /** The same gate `decode` applies, so a locally created picture is one a reader accepts. */
    val valid: Boolean
        get() = scaleK in 1_000..6_000 && xK in -1_000..1_000 && yK in -1_000..1_000 &&
            !(scaleK == 1_000 && (xK != 0 || yK != 0)) &&
            // `encode` writes the frame as given, so only a canonical, unturned frame is valid.
            (frame == null || (frame.canonical() == frame && frame.angle == 0)) &&
            (drawing == null || MarkDrawing.readable(drawing)) &&
            // A live shape must pass the same check as a drawing.
            (live == null || MarkDrawing.readable(MarkDrawing(listOf(live)))) &&
            validText(text) && (markId == null || MARK_ID.matches(markId)) &&
            encode().toByteArray(Charsets.UTF_8).size <= MAX_BYTES

    companion object {
        /**
         * Both limits apply: MAX_TEXT counts UTF-16 chars, MAX_TEXT_BYTES counts the UTF-8
         * encoding.
         */
        const val MAX_TEXT = 2_000
        const val MAX_TEXT_BYTES = 8_192
        /** Upper bound on the encoded picture, in UTF-8 bytes. */
        const val MAX_BYTES = 16_384

        fun validText(text: String): Boolean = text.length <= MAX_TEXT && wellFormed(text) &&
            text.toByteArray(Charsets.UTF_8).size <= MAX_TEXT_BYTES

        /**
         * An id is 1 to 64 ASCII letters, digits or hyphens; an empty string fails, so an absent
         * id must be null.
         */
        private val MARK_ID = Regex("^[A-Za-z0-9-]{1,64}$")

        /** Clamps a view to the valid range; an unzoomed view has no pan. */
        fun viewport(scaleK: Int, xK: Int, yK: Int): Triple<Int, Int, Int> {
            // For example, viewport(8_000, 1_500, -20) gives (6_000, 1_000, -20) and viewport(900,
            // 300, 300) gives (1_000, 0, 0).
            val s = scaleK.coerceIn(1_000, 6_000)
            return if (s == 1_000) Triple(1_000, 0, 0) else Triple(s, xK.coerceIn(-1_000, 1_000), yK.coerceIn(-1_000, 1_000))
        }

        /**
         * Any type, shape or limit failure throws IllegalArgumentException; an invalid picture is
         * never returned.
         */
        fun decode(element: JsonElement): WatchPicture {
            val root = element as? JsonObject ?: throw IllegalArgumentException("view")
            // Exactly the known fields; anything else is rejected.
            val known = setOf("scaleK", "xK", "yK", "frame", "guide", "drawing", "live", "text", "markId")
            // A missing key fails as well, which is why encode writes unused fields as explicit
            // null.
            if (root.keys != known) throw IllegalArgumentException("fields")
            val frame = root.getValue("frame").let { if (it is JsonNull) null else ClipFrame.decode(it) }
            val guide = when (val g = root.getValue("guide")) {
                // Four values, read together.
                is JsonNull -> null
                is JsonArray -> g.takeIf { it.size == 4 }
                    ?.let { CropRect(int(it[0]), int(it[1]), int(it[2]), int(it[3])) }
                    ?: throw IllegalArgumentException("guide")
                else -> throw IllegalArgumentException("guide")
            }
            val live = when (val shape = root.getValue("live")) {
                is JsonNull -> null
                is JsonArray -> MarkDrawing.shapeOf(shape)
                else -> throw IllegalArgumentException("live")
            }
            // The text must be a JSON string; a number or null is rejected, not converted.
            val text = (root.getValue("text") as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: throw IllegalArgumentException("text")
            val markId = when (val value = root.getValue("markId")) {
                is JsonNull -> null
                is JsonPrimitive ->
                    if (value.isString) value.content else throw IllegalArgumentException("markId")
                else -> throw IllegalArgumentException("markId")
            }
            // Ranges, lengths and total size are checked through valid, the same gate locally
            // built pictures use.
            return WatchPicture(
                int(root.getValue("scaleK")), int(root.getValue("xK")), int(root.getValue("yK")), frame,
                guide, MarkDrawing.fromJson(root.getValue("drawing")), live, text, markId,
            ).takeIf { it.valid } ?: throw IllegalArgumentException("limits")
        }

        /**
         * Quoted numbers such as "5" are rejected, and intOrNull also rejects fractions and values
         * outside the Int range.
         */
        private fun int(v: JsonElement): Int = (v as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull
            ?: throw IllegalArgumentException("integer")

        /** Escapes only what JSON requires; every other character is written as is. */
        internal fun quote(out: StringBuilder, text: String) {
            out.append('"')
            for (c in text) when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> if (c.code < 0x20) out.append("\\u").append(c.code.toString(16).padStart(4, '0')) else out.append(c)
            }
            out.append('"')
        }

        private fun appendCrop(out: StringBuilder, crop: CropRect) {
            out.append('[').append(crop.leftK).append(',').append(crop.topK).append(',')
                .append(crop.widthK).append(',').append(crop.heightK).append(']')
        }

        /** Paired halves only; an isolated surrogate cannot become valid UTF-8. */
        private fun wellFormed(text: String): Boolean {
            var index = 0
            while (index < text.length) {
                val current = text[index]
                if (Character.isHighSurrogate(current)) {
                    // A high surrogate must be followed directly by a low one, and the pair is
                    // skipped as a unit; a low surrogate reached on its own is unpaired.
                    if (index + 1 >= text.length || !Character.isLowSurrogate(text[index + 1])) return false
                    index += 2
                } else if (Character.isLowSurrogate(current)) return false
                else index++
            }
            return true
        }

        /**
         * The default view is scale 1_000, no pan, nothing drawn and empty text.
         */
        val PLAIN = WatchPicture()
    }
}
