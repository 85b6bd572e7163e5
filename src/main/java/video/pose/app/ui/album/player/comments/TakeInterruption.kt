package video.pose.app.ui.album.player.comments

/** Why capture had to stop. */
enum class TakeInterruption { CALL, BACKGROUND, PERMISSION, CAPTURE, STORAGE, FOLLOWING }
