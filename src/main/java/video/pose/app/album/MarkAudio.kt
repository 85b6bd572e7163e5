package video.pose.app.album

/**
 * The current audio attached to a mark. [stem] is its disk name and
 * [state] says where the audio lives. [preSkipSamples] is the number of
 * samples to trim from the start of the audio.
 */
data class MarkAudio(
    val bytes: Long,
    val sha256: String,
    val parts: Int,
    val durationMs: Long,
    val stem: String,
    val state: MarkAudioState,
    val preSkipSamples: Int = 0,
)
