package video.pose.app.album

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * One angle's persisted camera frame: [rotation] in quarter-turns, an optional [crop], a free level
 * [angle] in degrees, a horizontal mirror [flipH] and a [zoom] flag.
 *
 * Wire form: an object of `rotation` plus `crop` as an `[l,t,w,h]` integer array or null. `angle` is
 * omitted while 0, `flipH`/`zoom` are omitted while off. [decode] rejects anything else: unknown keys,
 * non-integer numbers, out-of-range values, an explicit zero angle, a false flipH or zoom, a zoom without
 * crop and a whole-frame crop.
 */
data class ClipFrame(
    val rotation: Int,
    val crop: CropRect?,
    val angle: Int = 0,
    /** The horizontal mirror. */
    val flipH: Boolean = false,
    /** The digital zoom; only meaningful together with a [crop]. */
    val zoom: Boolean = false,
) {
    init {
        require(rotation in 0..3) { "rotation" }
        require(angle in MIN_ANGLE..MAX_ANGLE) { "angle" }
    }

    /** True when the frame changes nothing: no rotation, no or a whole crop, no angle and no mirror. */
    val isIdentity: Boolean get() = rotation == 0 && (crop == null || crop.isWhole) && angle == 0 && !flipH

    /**
     * The canonical frame: identity collapses to null; a whole crop is dropped along with zoom, and
     * zoom without a crop drops its flag.
     */
    fun canonical(): ClipFrame? = when {
        // isIdentity ignores zoom, so an otherwise unchanged frame that carries the zoom flag
        // still collapses to null.
        isIdentity -> null
        crop != null && crop.isWhole -> copy(crop = null, zoom = false)
        crop == null && zoom -> copy(zoom = false)
        else -> this
    }

    /** The canonical frame with the level angle reset to 0. */
    fun withoutAngle(): ClipFrame? = copy(angle = 0).canonical()

    /** Stable member order: rotation, crop, then the optional angle, flipH and zoom. */
    fun encode(): JsonElement = buildJsonObject {
        put("rotation", rotation)
        put("crop", crop?.let { buildJsonArray { add(it.leftK); add(it.topK); add(it.widthK); add(it.heightK) } } ?: JsonNull)
        if (angle != 0) put("angle", angle)
        if (flipH) put("flipH", true)
        if (zoom && crop != null) put("zoom", true)
    }

    companion object {
        /** The allowed range of [angle]. */
        const val MIN_ANGLE = -180
        /**
         * The range spans exactly 360 whole degrees, so a half turn is written as -180, never 180.
         */
        const val MAX_ANGLE = 179

        /** @throws IllegalArgumentException on any wire-contract violation. */
        fun decode(value: JsonElement): ClipFrame {
            val obj = value as? JsonObject ?: throw IllegalArgumentException("frame")
            // Exactly rotation+crop required, plus optional angle/flipH/zoom.
            require((obj.keys - setOf("angle", "flipH", "zoom")) == setOf("rotation", "crop")) { "fields" }
            // readInt refuses strings such as "1" and fractions such as 1.0.
            val rotation = obj["rotation"].readInt()
            val crop = when (val c = obj["crop"]) {
                is JsonNull -> null
                is JsonArray -> {
                    require(c.size == 4) { "crop" }
                    CropRect(c[0].readInt(), c[1].readInt(), c[2].readInt(), c[3].readInt())
                }
                else -> throw IllegalArgumentException("crop")
            }
            val angle = if ("angle" in obj) obj["angle"].readInt().also {
                require(it != 0) { "angle" } // a zero angle omits the key
                require(it in MIN_ANGLE..MAX_ANGLE) { "angle" }
            } else 0
            val flipH = if ("flipH" in obj) obj["flipH"].isTrue().also { require(it) { "flipH" } } else false
            val zoom = if ("zoom" in obj) obj["zoom"].isTrue() else false
            // A zoom key must be a literal true and come with a crop, the only case in which
            // encode writes it.
            require("zoom" !in obj || (zoom && crop != null)) { "zoom" }
            // rotation is range-checked only by init. Its require throws IllegalArgumentException,
            // which keeps the decode contract.
            val frame = ClipFrame(rotation, crop, angle, flipH, zoom)
            // Only a whole crop is refused here, since canonical() strips it and encode never
            // writes one. A null-crop identity frame such as rotation 0 still decodes.
            require(crop == null || !crop.isWhole) { "identity" }
            return frame
        }

        // Only non-string integer primitives are accepted.
        private fun JsonElement?.readInt(): Int =
            if (this !is JsonPrimitive || isString) throw IllegalArgumentException("integer")
            else intOrNull ?: throw IllegalArgumentException("integer")

        /** Only a literal JSON true counts; strings never coerce. */
        private fun JsonElement?.isTrue(): Boolean =
            (this as? JsonPrimitive).let { it != null && !it.isString && it.content == "true" }
    }
}
