/*
 * Holds the album screen's callbacks as one object so composables can take a single parameter.
 * Every callback defaults to a no-op, so callers supply only the ones they use. hide receives the
 * whole list item, while more and unhide receive only its key.
 */
package video.pose.app.ui.album

import video.pose.core.album.AlbumCameraFilter
import video.pose.core.album.AlbumItemKey
import video.pose.core.album.AlbumListItem
import video.pose.core.album.AlbumTab
import video.pose.core.album.CameraRecordingItem
import video.pose.core.album.RiderRunItem

class AlbumActions(
  val back: () -> Unit = {},
  val tab: (AlbumTab) -> Unit = {},
  val filter: (AlbumCameraFilter) -> Unit = {},
  val openRun: (RiderRunItem, String) -> Unit = { _, _ -> },
  val openRecording: (CameraRecordingItem) -> Unit = {},
  val more: (AlbumItemKey) -> Unit = {},
  val hide: (AlbumListItem) -> Unit = {},
  val unhide: (AlbumItemKey) -> Unit = {},
  val showHidden: (Boolean) -> Unit = {},
  val openGallery: () -> Unit = {},
  val older: () -> Unit = {},
  val stopThisCamera: () -> Unit = {},
  val stopRun: () -> Unit = {},
)
