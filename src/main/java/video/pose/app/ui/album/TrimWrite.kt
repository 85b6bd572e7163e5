package video.pose.app.ui.album

import video.pose.app.album.RunTrim

/**
 * A time trim resolved to a single write: apply the given trim span or remove the trim.
 */
internal sealed interface TrimWrite {
    data class Apply(val trim: RunTrim) : TrimWrite
    /**
     * Remove is a singleton, so every Remove compares equal to every other.
     */
    data object Remove : TrimWrite
}
