/*
 * Fixes a clip into channelTile, leaving a one-argument check that takes only the camera string.
 */
package video.pose.app.ui.album

import video.pose.app.album.Clip

internal class ChannelTapCamera(
    private val channelTile: (Clip, String) -> Boolean,
    private val clip: Clip,
) : (String) -> Boolean {
  override fun invoke(camera: String): Boolean {
    return channelTile(clip, camera)
  }
}
