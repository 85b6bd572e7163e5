package video.pose.app.ui.album

import video.pose.app.album.ClipFrame
import video.pose.app.album.ClipTrims
import video.pose.app.album.TrimKey

/** Write a frame for the given trim key. */
internal suspend fun writeFrame(trims: ClipTrims, key: TrimKey, frame: ClipFrame?) {
    // All storage goes through ClipTrims; nothing is cached here.
    trims.setFrame(key, frame)
}
