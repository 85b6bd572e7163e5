/*
 * Sorts items by cameraId, casting each to AlbumCopyRow; compareValues places null before
 * non-null.
 */
package video.pose.app.backup

import video.pose.app.album.AlbumCopyRow

class PlanClipsComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int =
      compareValues((a as AlbumCopyRow).cameraId, (b as AlbumCopyRow).cameraId)
}
