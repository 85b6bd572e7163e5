package video.pose.app.album

/**
 * The whole comparison view, as one comparable value: which source sits on top (`top`), how the
 * members sit (`layout`), the overlay opacity, and which members make sound (`sounds`).
 */
data class ComparisonView(
    /** Arrangement, one of [LAYOUTS]: "side" | "stacked" | "overlay". */
    val layout: String,
    /** Overlay opacity in percent. */
    val opacityPct: Int,
    /** Index of the top source. */
    val top: Int,
    /** One entry per member; null = no per-member sound setting. */
    val sounds: List<Boolean>? = null,
) {
    companion object {
        /**
         * Allowed values for layout. The constructor does not check membership, so callers must.
         */
        val LAYOUTS = setOf("side", "stacked", "overlay")
    }
}
