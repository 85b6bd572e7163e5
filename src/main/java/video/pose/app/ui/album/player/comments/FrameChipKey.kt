package video.pose.app.ui.album.player.comments

import video.pose.app.album.ClipFrame

/**
 * Identity of one decoded chip thumbnail slot: the camera (`cameraId`), the sprite record
 * (`spriteId`), the grid cell and the optional [frame].
 */
internal data class FrameChipKey(
    val cameraId: String,
    val spriteId: Int,
    val cell: Int,
    val frame: ClipFrame?,
)
