package video.pose.app.album

import kotlinx.serialization.json.JsonObject

/**
 * The data needed to create a voiceover.
 */
data class VoiceoverCreate(
    val key: VoiceoverKey,
    val cameraId: String,
    val durationMs: Long,
    val audioBytes: Long,
    val audioSha256: String,
    val audioParts: Int,
    val timeline: String,
    val face: VoiceoverFace? = null,
    val faceOrphans: List<Int> = emptyList(),
    val thread: JsonObject? = null,
)
