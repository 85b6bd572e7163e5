package video.pose.app.ui.album

/** What tapping a clip does. */
internal sealed interface ClipTap {
    /** Opens the clip of the camera [cameraId]. */
    data class Open(
        val cameraId: String,
    ) : ClipTap

    /** Shows the clip's details. */
    data object Details : ClipTap

    /** Does nothing. */
    data object None : ClipTap
}
