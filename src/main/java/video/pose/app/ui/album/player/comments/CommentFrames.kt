package video.pose.app.ui.album.player.comments

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Pixels behind a comment chip, resolved for a [ThreadMoment] of a video.
 */
interface CommentFrames {
  /** The chip's frames: the [resolve] state viewed as a plain [Flow]. */
  fun chips(key: VideoKey, moment: ThreadMoment, size: FrameSize): Flow<ThreadFrame?> =
    resolve(key, moment, size)

  /**
   * Returning a StateFlow lets callers read the current frame, possibly null, without collecting.
   */
  fun resolve(key: VideoKey, moment: ThreadMoment, size: FrameSize): StateFlow<ThreadFrame?>
}
