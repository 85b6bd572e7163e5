package video.pose.app.ui.calls

import video.pose.app.album.Loader

/** the album chips shown in the strip, and how many more are left out */
internal data class StripChips(val shown: List<Loader>, val more: Int)
