package video.pose.core.media

import video.pose.core.interval.PreviewKey

/**
 * What the preview is showing: either a retained [Run] or an idle [Preview] cycle.
 */
sealed interface PlaybackTarget {
    /** The screen that owns this target. */
    val owner: String

    /** A retained replay run; its owner is the run's own. */
    data class Run(
        val run: ReplayRun,
    ) : PlaybackTarget {
        /**
         * Read from the run, so a Run target can never name an owner other than its run's.
         */
        override val owner: String get() = run.owner
    }

    /** The idle cycle the preview arms over, identified by [key]. */
    data class Preview(
        override val owner: String,
        val key: PreviewKey,
    ) : PlaybackTarget {
        /**
         * Run targets have no such check.
         */
        init {
            // A preview must name the screen that owns it.
            require(owner.isNotBlank())
        }
    }
}
