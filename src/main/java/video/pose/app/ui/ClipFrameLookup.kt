package video.pose.app.ui

import androidx.compose.runtime.State
import video.pose.app.album.Clip
import video.pose.app.album.ClipFrame
import video.pose.app.album.ClipKey
import video.pose.app.album.MediaRef
import video.pose.app.ui.album.ClipFrames

/**
 * A listed clip with no frame for this camera still falls through to the session-and-run lookup.
 * That lookup passes no alignment.
 */
internal class ClipFrameLookup(
    private val clipFrames: ClipFrames,
    private val clipList: State<List<Clip>>,
) : suspend (MediaRef.Run, String) -> ClipFrame? {

    /** The frame of a compared run for the given camera. */
    override suspend operator fun invoke(ref: MediaRef.Run, camera: String): ClipFrame? {
        // The listed clip's frame, when the run is in the clip list.
        compareRunClip(clipList, ref)
            ?.let { clip -> clipFrames.now(clip, camera)?.let { return it } }
        // Otherwise look the frame up by session and run.
        return clipFrames.now(
            key = ClipKey(sessionId = ref.sessionId, runId = ref.runId),
            cameraId = camera,
            startedMs = null,
        )
    }
}
