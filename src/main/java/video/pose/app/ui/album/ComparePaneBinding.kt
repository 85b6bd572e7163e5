/*
 * Describes one comparison pane as a media reference, camera id and stream set.
 */
package video.pose.app.ui.album

import video.pose.app.album.MediaRef

data class ComparePaneBinding(
    val ref: MediaRef,
    val cameraId: String,
    val streams: Set<String>,
)
