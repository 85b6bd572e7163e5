package video.pose.app.ui.album

import video.pose.app.album.ClipKey

/** Clip subscriptions to start and to stop. */
data class TileSubscriptionDelta(val start: Set<ClipKey>, val stop: Set<ClipKey>)
