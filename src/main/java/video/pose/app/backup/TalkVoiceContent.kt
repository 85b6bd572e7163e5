package video.pose.app.backup

import kotlinx.serialization.Serializable

/** Voice content: audio units, stream parameters and chunks; every field but [aus] is optional. */
@Serializable
data class TalkVoiceContent(
    val aus: Int,
    val preSkip: Int = 0,
    val sampleRateHz: Int = 48000,
    val channels: Int = 1,
    val chunks: List<TalkChunkContent> = emptyList(),
)
