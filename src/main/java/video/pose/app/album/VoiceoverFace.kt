/*
 * Holds the metadata for a camera-face clip that sits alongside a voiceover. `json()` writes every
 * field under its own name, and `parse` reads that exact shape back, rejecting anything with extra
 * or missing keys, string-typed numbers or out-of-range values. `parts` ties the byte size to a
 * count of 8 MiB upload parts, and `parse` requires the stored count to agree with it.
 * `RunVoiceoverRow.face()` decodes a row's stored JSON against that row's audio length and gives
 * null instead of throwing.
 */
package video.pose.app.album

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.Json

/**
 * Camera-face clip kept beside a voiceover's audio: its upload parts, size, hash, placement
 * within the audio and its layout mode (`pip` or `split`).
 */
data class VoiceoverFace(
    val parts: Int,
    val bytes: Long,
    val sha256: String,
    val offsetMs: Long,
    val durationMs: Long,
    val w: Int,
    val h: Int,
    val mode: String,
) {
    fun json(): JsonObject = buildJsonObject {
        put("parts", parts)
        put("bytes", bytes)
        put("sha256", sha256)
        put("offsetMs", offsetMs)
        put("durationMs", durationMs)
        put("w", w)
        put("h", h)
        put("mode", mode)
    }

    companion object {
        /**
         * 8 MiB (8 × 1024 × 1024): the size of one upload part.
         */
        const val PART_BYTES = 8_388_608

        /**
         * Ceiling division, so a partial last part counts as a whole part; 8_388_609 bytes gives 2
         * and 0 bytes gives 0, which `parse` rejects.
         */
        fun parts(bytes: Long): Int = ((bytes + PART_BYTES - 1) / PART_BYTES).toInt()

        /** Strict parse: exact key set, numeric fields as JSON numbers, and every value in range. */
        fun parse(e: JsonElement, audioMs: Long = 900_000L): VoiceoverFace {
            val o = e.jsonObject
            require(o.keys == setOf("parts", "bytes", "sha256", "offsetMs", "durationMs", "w", "h", "mode"))
            val face = VoiceoverFace(
                o.long("parts").toInt(),
                o.long("bytes"),
                o.getValue("sha256").jsonPrimitive.content,
                o.long("offsetMs"),
                o.long("durationMs"),
                o.long("w").toInt(),
                o.long("h").toInt(),
                o.getValue("mode").jsonPrimitive.content,
            )
            // Range-checks the raw long before trusting the `toInt()` value, since a value such as
            // 2^32 + 1 would truncate to 1. The byte cap equals 1024 full parts, matching the part
            // limit.
            require(o.long("parts") in 1L..1024L && o.getValue("sha256").jsonPrimitive.isString &&
                    face.bytes > 0 && face.parts in 1..1024 &&
                    face.parts == parts(face.bytes) &&
                    face.bytes <= 1024L * PART_BYTES.toLong())
            // The clip must lie wholly inside the audio; with 60_000 ms of audio and a 10_000 ms
            // clip, offsets 0 to 50_000 pass.
            require(face.sha256.matches(Regex("[0-9a-f]{64}")) &&
                    face.offsetMs >= 0 &&
                    face.durationMs >= 1 &&
                    face.offsetMs <= audioMs - face.durationMs)
            // Like parts, width and height are checked as longs so an oversized value cannot wrap
            // into range.
            require(o.long("w") in 64L..1920L &&
                    o.long("h") in 64L..1920L &&
                    face.mode in setOf("pip", "split"))
            return face
        }

        /**
         * Rejects quoted numbers such as "5"; `long` then throws for non-integer or unparsable
         * content, so `parse` fails either way.
         */
        private fun JsonObject.long(k: String): Long {
            val p = getValue(k).jsonPrimitive
            require(!p.isString)
            return p.long
        }

        /**
         * The first 16 hex characters of a SHA-256 over the four key ids joined with "|".
         */
        fun stem(key: VoiceoverKey): String =
            VoiceoverFiles.sha(listOf(key.riderId, key.sessionId, key.runId, key.id).joinToString("|")).take(16)
    }
}

/**
 * `runCatching` turns any parse or range failure into null, and the row's `durationMs` bounds
 * offset plus duration.
 */
fun RunVoiceoverRow.face(): VoiceoverFace? = faceJson?.let { runCatching {
    VoiceoverFace.parse(Json.parseToJsonElement(it), durationMs)
}.getOrNull() }
