package video.pose.app.ui.album

/** How long a drawing stays: for the video or for the moment. [of] finds one by its [wire] name. */
enum class DrawLifetime(val wire: String) {
    VIDEO("video"),
    MOMENT("moment");

    companion object {
        /**
         * Unknown or null wire names give null, not a default lifetime.
         */
        fun of(wire: String?): DrawLifetime? = entries.firstOrNull { it.wire == wire }
    }
}
