package video.pose.app.ui

import androidx.compose.runtime.State

import video.pose.app.album.Clip
import video.pose.app.album.ComparisonRef
import video.pose.app.ui.album.ClipFrames
import video.pose.app.ui.talk.TalkPicture

/**
 * Loads the camera picture for a run comparison, or null when the reference is not a run.
 */
internal suspend fun loadComparisonPicture(
    clipList: State<List<Clip>>,
    clipFrames: ClipFrames,
    ref: ComparisonRef,
): TalkPicture? {
    // Other reference kinds return null before any clip lookup.
    val run = ref as? ComparisonRef.Run ?: return null
    val clip = compareRunClip(clipList, run.riderId, run.sessionId, run.runId)
    // The run's own camera picks which picture is loaded.
    return runCameraPicture(clipFrames, clip, run.cameraId)
}
