/*
 * Holds a thread's scope and moments, and rejects inconsistent combinations when constructed.
 */
package video.pose.app.album.threads

import video.pose.app.ui.album.player.comments.ThreadMoment

data class ThreadAnchor(
  val scope: AnchorScope,
  val start: ThreadMoment?,
  val end: ThreadMoment?,
) {
  init {
    // end must be set for RANGE and null otherwise. start may be null only for VIDEO.
    require((scope == AnchorScope.RANGE) == (end != null)) { "anchor" }
    require(start != null || scope == AnchorScope.VIDEO) { "anchor.start" }
  }
}
