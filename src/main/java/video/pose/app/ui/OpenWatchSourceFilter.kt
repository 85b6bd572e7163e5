package video.pose.app.ui

import video.pose.app.album.Copy
import video.pose.app.ui.calls.presentNeedsDownload

/**
 * Which copies a watch may open: only a copy that needs no download
 * and is not unavailable.
 */
internal fun isWatchSourceUsable(copy: Copy): Boolean =
    !presentNeedsDownload(copy, false) && copy !is Copy.Unavailable
