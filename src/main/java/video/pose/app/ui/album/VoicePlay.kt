package video.pose.app.ui.album

import video.pose.app.album.VoiceoverFace
import video.pose.app.album.VoiceoverKey
import video.pose.app.album.VoiceoverTimeline
import video.pose.app.album.VoiceoverTimelineCursor

/**
 * One playback: its audio and the cursor over its timeline, created and dropped
 * together.
 */
class VoicePlay(
    val key: VoiceoverKey,
    val name: String,
    val timeline: VoiceoverTimeline,
    val audio: VoiceoverAudio,
    val generation: Long,
    /** Whose voice the generated line speaks with. */
    val face: VoiceoverFace? = null,
) {
    /** One per play, over [timeline]. */
    val cursor = VoiceoverTimelineCursor(timeline)

    /** The time of the last correction, null until one is recorded. */
    var lastCorrectionMs: Long? = null
}
