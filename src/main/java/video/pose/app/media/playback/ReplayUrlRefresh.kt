package video.pose.app.media.playback

import video.pose.core.media.ReplayAsset

/**
 * The outcome of refreshing the URL of a replay asset.
 */
sealed interface ReplayUrlRefresh {

    /** The refresh produced a new asset. */
    data class Fresh(val asset: ReplayAsset) : ReplayUrlRefresh

    /** The refresh should be tried again later. */
    data object Later : ReplayUrlRefresh

    /** The asset is no longer available. */
    data object Gone : ReplayUrlRefresh

    /** The refresh was refused. */
    data object Refused : ReplayUrlRefresh
}
