package video.pose.app.media.playback

import video.pose.core.media.IndexedPlaybackSelection

/**
 * The selected run this process is playing. Sources read [current] on every
 * request, so they always copy from the current selection.
 */
internal fun interface IndexedPlaybackSelectedRun {
  /**
   * Read on every source request, so a new selection applies from the next request.
   */
  fun current(): IndexedPlaybackSelection
}
