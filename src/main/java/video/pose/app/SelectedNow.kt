package video.pose.app

import video.pose.app.album.ReviewChannels

/** Reference to the currently selected channel. */
internal fun ReviewChannels.selectedNowOf(): () -> String? = ::selectedNow
