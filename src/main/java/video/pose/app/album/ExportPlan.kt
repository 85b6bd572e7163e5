package video.pose.app.album

/**
 * The pipeline of an export, as a discrete choice. The policy is decided once ([exportPlan]) and every producer consumes it.
 */
sealed interface ExportPlan {

    /**
     * Re-encode video.
     *
     * [frame] is the transform to apply, or null for none. [trim] optionally keeps only a sub-range.
     */
    class Encode(
        val frame: ClipFrame?,
        val trim: RunTrim?,
        /** The full export frame this plan was resolved from. */
        val resolved: ExportFrame,
    ) : ExportPlan

    /**
     * A lossless passthrough — no pixels re-encoded.
     *
     * [quarterTurns] is the rotation the clip still needs.
     */
    data class Remux(val quarterTurns: Int) : ExportPlan
}
