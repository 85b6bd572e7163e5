package video.pose.app.ui.album

import video.pose.app.album.ClipFrame
import video.pose.app.album.ClipTrims
import video.pose.app.album.TrimKey

/**
 * Read the stored frame for a trim key directly from ClipTrims.
 */
internal fun frameFor(trims: ClipTrims, forKey: TrimKey): ClipFrame? {
    val trims = trims.trims.value
    // Null when the key has no entry or no frame.
    return trims[forKey]?.frame
}
