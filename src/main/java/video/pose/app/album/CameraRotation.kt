package video.pose.app.album

/** A camera's quarter-turn rotation (0-3) and the time it was set. */
data class CameraRotation(val rotation: Int, val setAtMs: Long) {
    /**
     * Construction throws IllegalArgumentException for a rotation outside 0..3 or a negative time.
     */
    init {
        require(rotation in 0..3 && setAtMs >= 0) { "camera rotation" }
    }
}
