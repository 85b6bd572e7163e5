package video.pose.app.summary

/**
 * How much content a day has, with the string used for it on the wire.
 */
enum class DayContent(val wire: String) {
    NONE("none"), LITTLE("little"), ENOUGH("enough");

    companion object {
        /**
         * Unknown wire strings yield null, so callers must choose a fallback.
         */
        fun of(wire: String) = entries.firstOrNull { it.wire == wire }
    }
}
