/*
 * Pairs each of two sections with a lowercase wire string.
 */
package video.pose.app.album.threads

enum class Section(val wire: String) {
  WHOLE("whole"),
  TIMED("timed"),
}
