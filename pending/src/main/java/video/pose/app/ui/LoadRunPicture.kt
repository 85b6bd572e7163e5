package video.pose.app.ui

import androidx.compose.runtime.State

import video.pose.app.album.Clip
import video.pose.app.chat.ChatEnvelope
import video.pose.app.ui.album.ClipFrames
import video.pose.app.ui.talk.TalkPicture
import video.pose.app.ui.talk.runClipHere

/** Resolves a chat run to a local clip and loads its camera picture. */
internal suspend fun loadRunPicture(
    clipList: State<List<Clip>>,
    clipFrames: ClipFrames,
    run: ChatEnvelope.Run,
): TalkPicture? =
    runCameraPicture(clipFrames, runClipHere(clipList.value, run), run.cameraId)
