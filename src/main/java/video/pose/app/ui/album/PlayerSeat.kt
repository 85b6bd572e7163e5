package video.pose.app.ui.album

/**
 * The seat currently on screen: its camera, stream, source timestamp,
 * playlist item and local position.
 */
data class PlayerSeat(
    val cameraId: String,
    val streamId: String?,
    val sourcePtsUs: Long?,
    val item: Int,
    val localMs: Long,
)
