package video.pose.app.ui.album.player.comments

/** Camera display mode; each maps to a face layout value, or none when off. */
enum class CameraMode(val faceLayout: String?) {
    /**
     * OFF maps to null, so callers must handle the absent face layout.
     */
    OFF(null), BUBBLE("pip"), SPLIT("split"), FULL("face")
}
