package video.pose.app.ui.album.player

import video.pose.app.album.TrimKey

/**
 * Storage for a clip's manual frame.
 */
internal interface FrameStore {
  /** Lets [decide] choose a write from the current state and returns the outcome. */
  suspend fun mutate(key: TrimKey, decide: (FrameKnown) -> FrameWrite?): FrameReceipt?
  /** Reads the current frame state for [key]. */
  suspend fun refresh(key: TrimKey): FrameKnown
}
