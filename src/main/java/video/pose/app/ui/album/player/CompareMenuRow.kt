package video.pose.app.ui.album.player

/** The rows of the compare `⋮` menu. */
internal enum class CompareMenuRow { ADD, MAXIMIZE, SAVE, SHARE, CAPTIONS, REMOVE }
