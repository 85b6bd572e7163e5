package video.pose.app.album

/** One scene item — [state] is its [WatchAnchor]; [offsetUs] is its alignment offset in microseconds. */
data class SceneItem(val ref: MediaRef, val state: WatchAnchor, val offsetUs: Long = 0L)
