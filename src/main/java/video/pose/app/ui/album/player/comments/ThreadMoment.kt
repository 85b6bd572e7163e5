package video.pose.app.ui.album.player.comments

/** A source timestamp on one camera and stream. */
data class ThreadMoment(val cameraId: String, val streamId: String, val sourcePtsUs: Long)
