package video.pose.app.ui.calls

/** A corner of the screen. */
enum class Corner {
    TOP_START,
    TOP_END,
    BOTTOM_START,
    BOTTOM_END;

    companion object {
        /** The corner with the given name, or [TOP_END] if none matches. */
        fun parse(name: String?): Corner = entries.firstOrNull { it.name == name } ?: TOP_END

        /** The corner of the quadrant that contains the point ([x], [y]). */
        fun nearest(x: Float, y: Float, width: Float, height: Float): Corner {
            // A point exactly on a midline counts as bottom or end; for example, y = 400 with
            // height 800 is bottom.
            val bottom = y >= height / 2
            val end = x >= width / 2
            return when {
                !bottom && !end -> TOP_START
                !bottom -> TOP_END
                !end -> BOTTOM_START
                else -> BOTTOM_END
            }
        }
    }
}
