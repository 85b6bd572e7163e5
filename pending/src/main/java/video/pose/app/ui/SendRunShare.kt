package video.pose.app.ui

import android.content.Context
import video.pose.app.album.AlbumClips
import video.pose.app.album.Clip
import video.pose.app.chat.ChatGraph
import video.pose.app.chat.ChatPictures
import video.pose.app.ui.album.ClipFrames

/**
 * Prepares the clip as a run share and sends it through Talk.
 * Returns false when there is no Talk view model.
 */
suspend fun sendRunShare(
    clip: Clip,
    cameraId: String,
    talkVm: ChatGraph.TalkViewModel?,
    expect: Pair<String, Long>?,
    clipSource: AlbumClips,
    targetContext: Context,
    chatPictures: ChatPictures,
    clipFrames: ClipFrames,
): Boolean {
    // The share is prepared before the view model is checked, so preparation still runs when
    // talkVm is null and the call then returns false.
    val share = prepareRunShare(clipSource, targetContext, chatPictures, clipFrames, clip, cameraId)
    return talkVm?.shareRun(share.ref, null, share.thumb, expect) ?: false
}
