package video.pose.app.ui.album.player.comments

/** The playhead as a [ThreadMoment] and in milliseconds ([ms]). */
data class PlayheadMoment(val moment: ThreadMoment, val ms: Long)
