package video.pose.app.ui.album

/**
 * The ratio chips above the work frame, in displayed pixels. Free carries
 * no ratio.
 */
enum class FramePreset(val aspect: Float?, val label: String) {
    /**
     * Aspects are width over height; for example 9:16 is 0.5625.
     */
    FREE(null, ""),
    PORTRAIT(9f / 16, "9:16"),
    SQUARE(1f, "1:1"),
    LANDSCAPE(16f / 9, "16:9"),
}
