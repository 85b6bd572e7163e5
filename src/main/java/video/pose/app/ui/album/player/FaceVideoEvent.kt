/*
 * Two event kinds, SIZE and FIRST_FRAME; neither carries any data.
 */
package video.pose.app.ui.album.player

enum class FaceVideoEvent {
  SIZE,
  FIRST_FRAME
}
