package video.pose.app.ui.album

import video.pose.app.album.ClipReviewMark
import video.pose.app.album.RunMark

/** A mark pinned on the time axis. [ms] is its time in milliseconds, or null when the mark
 *  has no time. [shared] is the mark's run pairing, or null when there is none. */
data class MarkAt(val mark: ClipReviewMark, val ms: Long?, val shared: RunMark? = null)
