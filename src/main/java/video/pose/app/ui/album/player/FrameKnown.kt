package video.pose.app.ui.album.player

import video.pose.app.album.ClipFrame

/**
 * What the owner learned about a clip's manual frame: the current [value] and the token [mine]
 * read alongside it.
 */
data class FrameKnown(val value: ClipFrame?, val mine: String?)
