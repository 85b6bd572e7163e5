package video.pose.app.ui.album.compare

/** 等到面板的 fenced 第一次为 true。 */
internal val panePredicate: suspend (Boolean) -> Boolean = { it }
