package video.pose.app.ui.calls

/** one person on the stage; [uid] is their video uid. [published] defaults to [video]. */
data class StageTile(
	val id: String,
	val name: String,
	val mine: Boolean,
	val video: Boolean,
	val uid: Long?,
	val speaking: Boolean = false,
	val published: Boolean = video,
	val paused: Boolean = false
)
