/*
 * Converts timed recording edits between their compact JSON-array wire form and typed values.
 * encode writes each variant as an array whose second item names its kind, and fromJson reads such
 * an array back by dispatching on that kind string. Decoding checks each field through the count,
 * thousandths and shortId helpers, which throw IllegalArgumentException with a short tag at the
 * first bad value. Drawings and view frames are handed to MarkDrawing and ClipFrame for their own
 * encoding and decoding.
 */
package video.pose.app.album

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * One timed edit during recording. Wire form: `[t,"at",camId,streamId,ptsUs,0|1,speedK]`,
 * `[t,"view",scaleK,xK,yK(,frame)]`, `[t,"draw",drawing]`, `[t,"face",layout,corner]`,
 * `[t,"clear"]` or `[t,"end"]`. Counts are non-negative JSON integers no larger than 2^53 - 1,
 * speeds/view values are integer thousandths, stream ids are short strings. An unknown kind
 * or a malformed event is rejected with an [IllegalArgumentException].
 */
sealed interface VoiceoverEvent {
    /**
     * Decoded through count, so it is always a whole number from 0 to 2^53 - 1.
     */
    val t: Long

    data class At(
        override val t: Long,
        val cameraId: String,
        val streamId: String,
        val sourcePtsUs: Long,
        val playing: Boolean,
        val speedK: Int,
    ) : VoiceoverEvent {
        /**
         * Turns stored thousandths back into a factor, for example 1500 becomes 1.5f.
         */
        val speed: Float get() = speedK / 1000f
    }

    /**
     * View state in thousandths: scale and center offsets. The optional rendering frame is
     * written only when [frozenFrame] is set.
     */
    data class View(
        override val t: Long,
        val scaleK: Int,
        val xK: Int,
        val yK: Int,
        val frame: ClipFrame? = null,
        val frozenFrame: Boolean = false,
    ) : VoiceoverEvent

    /** A draw comment at time [t]. */
    data class Draw(override val t: Long, val drawing: MarkDrawing) : VoiceoverEvent

    /** Face comment: one of [FACE_LAYOUTS] placed in one of [FACE_CORNERS]. */
    data class Face(
        override val t: Long,
        val layout: String,
        val corner: String,
    ) : VoiceoverEvent

    data class Clear(override val t: Long) : VoiceoverEvent

    data class End(override val t: Long) : VoiceoverEvent

    fun encode(): String = when (this) {
        is At -> "[$t,\"at\",${str(cameraId)},${str(streamId)},$sourcePtsUs,${if (playing) 1 else 0},${MarkDrawing.number(speedK)}]"
        is View -> {
            // A view decoded from a six-item array keeps frozenFrame true even when its frame is
            // null, so it encodes again with a trailing null and keeps its six items.
            val frameFields = if (frozenFrame) ",${frame?.encode() ?: "null"}" else ""
            "[$t,\"view\",${MarkDrawing.number(scaleK)},${MarkDrawing.number(xK)},${MarkDrawing.number(yK)}$frameFields]"
        }
        is Draw -> "[$t,\"draw\",${drawing.encode()}]"
        is Face -> "[$t,\"face\",${str(layout)},${str(corner)}]"
        is Clear -> "[$t,\"clear\"]"
        is End -> "[$t,\"end\"]"
    }

    companion object {
        /**
         * Stream and camera ids must be 1 to 128 characters, each a letter, digit, underscore, dot
         * or hyphen.
         */
        internal val SHORT_ID = Regex("[A-Za-z0-9_.-]{1,128}")
        /**
         * This is 2^53 - 1, the largest integer a JSON reader using doubles holds exactly.
         */
        private const val MAX_SAFE = 9_007_199_254_740_991L
        val FACE_LAYOUTS = setOf("off", "bubble", "split", "full")
        val FACE_CORNERS = setOf("tl", "tr", "bl", "br")

        /** Encodes [value] as a quoted JSON string. */
        private fun str(value: String): String = JsonPrimitive(value).toString()

        fun fromJson(element: JsonElement): VoiceoverEvent {
            // The array must hold at least the time and the kind before either is read.
            require(element is JsonArray && element.size >= 2) { "event" }
            val t = count(element[0])
            val kind = (element[1] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: throw IllegalArgumentException("kind")
            return when (kind) {
                "at" -> {
                    // The array holds time, kind, camera id, stream id, source time, playing flag
                    // and speed, in that order.
                    require(element.size == 7) { "at" }
                    val playing = count(element[5])
                    // Only the integers 0 and 1 are accepted, so true or false literals fail
                    // inside count.
                    require(playing == 0L || playing == 1L) { "playing" }
                    At(t, shortId(element[2]), shortId(element[3]), count(element[4]), playing == 1L, thousandths(element[6]))
                }
                "view" -> {
                    require(element.size == 5 || element.size == 6) { "view" }
                    // A sixth item that is JSON null leaves frame null but still marks the view as
                    // frozen.
                    val frame = if (element.size == 6 && element[5] !is JsonNull) ClipFrame.decode(element[5]) else null
                    View(
                        t,
                        thousandths(element[2]),
                        thousandths(element[3]),
                        thousandths(element[4]),
                        frame,
                        frozenFrame = element.size == 6,
                    )
                }
                "draw" -> {
                    require(element.size == 3) { "draw" }
                    val drawing = MarkDrawing.fromJson(element[2])
                    if (drawing != null) Draw(t, drawing) else Clear(t) // an unreadable drawing becomes a clear
                }
                "face" -> {
                    require(element.size == 4) { "face" }
                    val layout = (element[2] as? JsonPrimitive)?.takeIf { it.isString }?.content
                    val corner = (element[3] as? JsonPrimitive)?.takeIf { it.isString }?.content
                    // A missing or non-string value is null, which no set contains, so the check
                    // fails and the !! below cannot throw.
                    require(layout in FACE_LAYOUTS && corner in FACE_CORNERS) { "face" }
                    Face(t, layout!!, corner!!)
                }
                "clear" -> { require(element.size == 2) { "clear" }; Clear(t) }
                "end" -> { require(element.size == 2) { "end" }; End(t) }
                else -> throw IllegalArgumentException("kind")
            }
        }

        /**
         * longOrNull reads only integer literals, so 3.0 is rejected like 3.5, and negatives fail
         * the range check.
         */
        private fun count(element: JsonElement): Long {
            val primitive = element as? JsonPrimitive ?: throw IllegalArgumentException("number")
            require(!primitive.isString) { "number" }
            val value = primitive.longOrNull ?: throw IllegalArgumentException("integer")
            require(value in 0..MAX_SAFE) { "range" }
            return value
        }

        /**
         * Accepts at most three decimals. 1.5 gives 1500, while 1.2345 scales to about 1234.5,
         * rounds to a different whole number and fails the decimals check. The 1e6 limit keeps the
         * scaled value near 1e9, inside the Int range.
         */
        private fun thousandths(element: JsonElement): Int {
            val primitive = element as? JsonPrimitive ?: throw IllegalArgumentException("number")
            require(!primitive.isString) { "number" }
            val value = primitive.doubleOrNull ?: throw IllegalArgumentException("number")
            require(value.isFinite() && abs(value) <= 1e6) { "range" }
            val scaled = (value * 1000).roundToInt()
            require(abs(value * 1000 - scaled) < 1e-6) { "decimals" }
            return scaled
        }

        /**
         * The value must be a JSON string, not a number or null, and must match SHORT_ID in full.
         */
        private fun shortId(element: JsonElement): String {
            val value = (element as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: throw IllegalArgumentException("id")
            require(SHORT_ID matches value) { "id" }
            return value
        }
    }
}
