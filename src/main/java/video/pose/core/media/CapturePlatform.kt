package video.pose.core.media

/**
 * The capture seam: opens, drives and closes a device source identified by a token.
 */
interface CapturePlatform {
  fun isIdle(): Boolean

  /** Opens a capture; results are reported through [CaptureOpenRequest.sink]. */
  fun open(r: CaptureOpenRequest)

  /**
   * Abort, close and the later calls all take the token from the matching [CaptureOpenRequest].
   */
  fun abort(token: Long)

  fun close(token: Long)

  /** Asks the running source to produce a sync frame. */
  fun requestSyncFrame(token: Long)

  /** Updates the running source's video bitrate in bits/second. */
  fun setVideoBitrate(token: Long, bps: Int): Boolean
}
