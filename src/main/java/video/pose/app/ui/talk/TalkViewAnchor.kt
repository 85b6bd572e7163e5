package video.pose.app.ui.talk

/**
 * A position in the Talk list: the key of the first row, the key of the row after it, and the
 * pixel offset.
 */
data class TalkViewAnchor(val firstKey: String?, val nextKey: String?, val offset: Int)
