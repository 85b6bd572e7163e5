package video.pose.app.ui.summary

import video.pose.app.album.ClipKey
import video.pose.app.album.CuePosition
import video.pose.app.album.VoiceoverKey

/** What opening a run asks of the app: its recording, the camera, the moment to start at, the
 *  rider and, if any, the voiceover. */
data class SummaryRunOpen(
    val key: ClipKey,
    val cameraId: String,
    val startAt: CuePosition?,
    val angleFallback: Boolean,
    val riderId: String,
    val voiceover: VoiceoverKey?,
)
