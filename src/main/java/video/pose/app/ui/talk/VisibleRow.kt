package video.pose.app.ui.talk

/** 可见行：行 key + 露出比例。 */
data class VisibleRow(val key: String, val exposedFraction: Float)
