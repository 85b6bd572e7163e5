package video.pose.app.album

/** Count and total byte size of an owner's copies. */
data class AlbumCopyTotals(val n: Long, val bytes: Long)
