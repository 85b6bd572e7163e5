/*
 * Voice draft for a mark: recording state, elapsed time and playback flags.
 */
package video.pose.app.ui.album

data class MarkVoiceDraft(
    val state: MarkVoiceUi = MarkVoiceUi.IDLE,
    val elapsedMs: Long = 0L,
    val playable: Boolean = false,
    val seconds: Int? = null,
    val playing: Boolean = false,
)
