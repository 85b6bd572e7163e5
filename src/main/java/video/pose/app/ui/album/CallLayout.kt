package video.pose.app.ui.album

/**
 * The split flag and two pixel rectangles, for presentation and camera.
 */
internal data class CallLayout(
    val split: Boolean,
    val presentation: PxRect,
    val camera: PxRect,
)
