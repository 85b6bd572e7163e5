/*
 * Orders items by cameraId after casting each to AlbumCopyRow; other element types throw.
 */
package video.pose.app.backup

import video.pose.app.album.AlbumCopyRow

class KeptClipsComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int =
      compareValues((a as AlbumCopyRow).cameraId, (b as AlbumCopyRow).cameraId)
}
