package video.pose.app.ui.media

/** A session chunk's epoch-ms window (start included, end excluded). Null
 * times never contain. */
data class SessionWindow(val group: String, val startMs: Long, val endMs: Long) {
  /**
   * The end is excluded: a window from 1000 to 2000 contains 1999 but not 2000, and a startMs at
   * or past endMs contains nothing.
   */
  fun contains(ms: Long?): Boolean = ms != null && ms in startMs until endMs
}
