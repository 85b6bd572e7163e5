package video.pose.app.calls

/** One remote participant's video presence; [aspect] is null until both dimensions are known. */
data class RemoteVideo(val uid: Int, val decoding: Boolean, val width: Int = 0, val height: Int = 0) {
  /**
   * For example, 1280 by 720 gives about 1.78; a zero dimension gives null.
   */
  val aspect: Float? get() = if (width > 0 && height > 0) width.toFloat() / height else null
}
