package video.pose.app.album

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

// A recorded composition as typed, timestamped events:
//  - guide seek -> At(cameraId, streamId, sourcePtsUs)
//  - annotation -> Draw(drawing); the per-item view -> View(xK,yK,scaleK)
//  - finish     -> a final End at `durationMs`
data class VoiceoverTimeline(
    val durationMs: Long,
    val events: List<VoiceoverEvent>,
    // Version 2 adds a per-camera `frames` map.
    val version: Int = 1,
    val frames: Map<String, ClipFrame> = emptyMap(),
) {
    /**
     * The linked set drops duplicate cameras and keeps the order in which each first appears.
     */
    val cameras: Set<String> get() = events.filterIsInstance<VoiceoverEvent.At>().mapTo(linkedSetOf()) { it.cameraId }

    // Canonical encoding: fixed member order, Long/Int fields rendered bare, and (version 2 only)
    // frames sorted by camera id.
    fun encode(): String = buildString {
        append("""{"v":""").append(version).append(""","d":""").append(durationMs).append(""","e":[""")
        events.forEachIndexed { i, event ->
            if (i > 0) append(",")
            append(event.encode())
        }
        append("]")
        if (version == 2) {
            append(""","f":{""")
            // Sorting by camera id makes the output the same for equal frame maps, whatever their
            // insertion order.
            frames.toSortedMap().entries.forEachIndexed { i, (camera, frame) ->
                if (i > 0) append(",")
                // Wrapping the id in JsonPrimitive quotes and escapes it as a JSON string key.
                append(JsonPrimitive(camera).toString()).append(":").append(frame.encode().toString())
            }
            append("}")
        }
        append("}")
    }

    companion object {
        const val MAX_EVENTS = 3000
        const val MAX_DURATION_MS = 15L * 60 * 1000

        // Upper bound on the UTF-8 size of `encode()`, checked in `validate`.
        const val MAX_BYTES = 65536
        val SPEEDS = setOf(250, 500, 1000, 2000)
        val NO_VIEW = VoiceoverEvent.View(0, 1000, 0, 0)

        // Returns null when the timeline is valid, otherwise `INVALID`, or `INVALID_CAMERA` when
        // `cameras` is given and a guide seek names a camera outside it.
        fun validate(timeline: VoiceoverTimeline, cameras: Set<String>?): String? {
            val events = timeline.events
            // At least two events are needed because the first must be an At and the last an End,
            // and one event cannot be both.
            if (timeline.version !in 1..2 || timeline.durationMs < 0 || events.size < 2 || events.size > MAX_EVENTS) return INVALID
            if (timeline.version == 2) {
                if (timeline.frames.size > 32) return INVALID
                if (timeline.frames.keys.any { !VoiceoverEvent.SHORT_ID.matches(it) }) return INVALID
            }
            // Version 1 carries no frames.
            if (timeline.version == 1 && timeline.frames.isNotEmpty()) return INVALID
            if (events.first().let { it !is VoiceoverEvent.At || it.t != 0L }) return INVALID
            // Version 2 requires a View at t=0 right after the first guide seek.
            if (timeline.version == 2 && (events.getOrNull(1) !is VoiceoverEvent.View || events[1].t != 0L)) return INVALID
            if (events.last().let { it !is VoiceoverEvent.End || it.t != timeline.durationMs }) return INVALID
            // Every camera used by a version 2 timeline needs a frame.
            if (timeline.version == 2 && timeline.cameras.any { it !in timeline.frames }) return INVALID
            // Monotonic - any out-of-order pair is rejected, not re-sorted into shape.
            var prev = 0L
            events.forEachIndexed { index, event ->
                if (event.t < prev) return INVALID
                prev = event.t
                // An End anywhere before the last index is rejected.
                if (event is VoiceoverEvent.End && index != events.lastIndex) return INVALID
                when (event) {
                    is VoiceoverEvent.At -> if (event.speedK !in SPEEDS || !VoiceoverEvent.SHORT_ID.matches(event.cameraId) || !VoiceoverEvent.SHORT_ID.matches(event.streamId) || event.sourcePtsUs < 0) return INVALID
                    is VoiceoverEvent.View -> if (event.scaleK !in 1000..(if (timeline.version == 2) 100_000 else 6000) || event.xK !in -1000..1000 || event.yK !in -1000..1000) return INVALID
                    is VoiceoverEvent.Draw -> if (!MarkDrawing.readable(event.drawing)) return INVALID
                    else -> {}
                }
            }
            // The size is checked last, on the canonical encoding as UTF-8 bytes, so non-ASCII ids
            // count once per byte.
            if (timeline.encode().toByteArray().size > MAX_BYTES) return INVALID
            // Only caller-supplied cameras impose this rule.
            if (cameras != null && events.any { it is VoiceoverEvent.At && it.cameraId !in cameras }) return INVALID_CAMERA
            return null
        }

        // Parses and validates; any parse or validation failure yields null.
        fun decode(text: String?): VoiceoverTimeline? {
            // Any exception thrown while parsing or building becomes null, and a null text also
            // gives null.
            val timeline = text?.let { runCatching { fromJson(Json.parseToJsonElement(it)) }.getOrNull() }
            // Passing null for cameras skips the camera-membership check.
            return timeline?.takeIf { validate(it, null) == null }
        }

        fun fromJson(element: JsonElement): VoiceoverTimeline {
            val root = element as? JsonObject ?: throw IllegalArgumentException("timeline")
            // A quoted version such as "1" is refused because only bare numbers count.
            val version = (root["v"] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
            // Keys must match exactly, so a member that is missing or extra is rejected. A null
            // version falls outside 1..2 and is rejected too.
            if (version !in 1L..2L || root.keys != if (version == 2L) setOf("v", "d", "e", "f") else setOf("v", "d", "e")) throw IllegalArgumentException("fields")
            val versionNumber = (root.getValue("v") as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
            if (versionNumber == null || versionNumber !in 1L..2L) throw IllegalArgumentException("v")
            // The duration must be a bare integer. A quoted value or a fraction like 1.5 gives
            // null and throws.
            val duration = (root.getValue("d") as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull ?: throw IllegalArgumentException("d")
            val events = (root.getValue("e") as? JsonArray ?: throw IllegalArgumentException("e")).map(VoiceoverEvent::fromJson)
            val frames = if (versionNumber == 2L) (root.getValue("f") as? JsonObject ?: throw IllegalArgumentException("f")).entries.associate { it.key to ClipFrame.decode(it.value) } else emptyMap()
            return VoiceoverTimeline(duration, events, versionNumber.toInt(), frames)
        }

        const val INVALID = "invalid_timeline"
        const val INVALID_CAMERA = "invalid_camera"
    }
}
