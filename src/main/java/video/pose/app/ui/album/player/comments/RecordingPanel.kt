package video.pose.app.ui.album.player.comments

/** The recorder's panels. Only one can be open at a time. */
enum class RecordingPanel {
    NONE,
    DRAW,
    CAMERA,
    ;

    /** Tapping the open panel's button again closes it. */
    fun tapDraw(): RecordingPanel = if (this == DRAW) NONE else DRAW

    /**
     * Same toggle as tapDraw; from DRAW this opens CAMERA directly.
     */
    fun tapCamera(): RecordingPanel = if (this == CAMERA) NONE else CAMERA
}
