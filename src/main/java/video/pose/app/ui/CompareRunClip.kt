package video.pose.app.ui

import androidx.compose.runtime.State
import video.pose.app.album.Clip
import video.pose.app.album.ClipKey
import video.pose.app.album.MediaRef

/** The listed clip of a compared run: same session and run, and the rider's (a clip with no rider id matches any rider). */
internal fun compareRunClip(clipList: State<List<Clip>>, riderId: String, sessionId: String, runId: String): Clip? =
    clipList.value.firstOrNull { it.key == ClipKey(sessionId, runId) && (it.riderId ?: riderId) == riderId }

internal fun compareRunClip(clipList: State<List<Clip>>, ref: MediaRef.Run): Clip? =
    compareRunClip(clipList, ref.riderId, ref.sessionId, ref.runId)
