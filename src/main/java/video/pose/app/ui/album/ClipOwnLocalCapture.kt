/*
 * Carries album read requests together with a count of skipped entries.
 */
package video.pose.app.ui.album

import video.pose.app.album.AlbumReadRequest

class ClipOwnLocalCapture(val requests: List<AlbumReadRequest>, val skipped: Int)
