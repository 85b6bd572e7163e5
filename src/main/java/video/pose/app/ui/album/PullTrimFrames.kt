package video.pose.app.ui.album

import video.pose.app.album.ClipTrims
import video.pose.app.album.TrimKey

/** Pull the trim frames from ClipTrims; the key is not used. */
internal suspend fun pullTrimFrames(trims: ClipTrims, key: TrimKey) {
    // Not scoped to the key; ClipTrims decides what to pull.
    trims.pullFrames()
}
