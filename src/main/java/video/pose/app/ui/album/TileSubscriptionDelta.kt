package video.pose.app.ui.album

import video.pose.app.album.ClipKey

/** Clip subscriptions to start and to stop. */
data class TileSubscriptionDelta(val start: Set<ClipKey>, val stop: Set<ClipKey>)

/**
 * What moves from [live] to [wanted]: a tile whose video changed is stopped and started again,
 * a tile that left is stopped, a new tile is started.
 */
fun <V> tileSubscriptionDelta(live: Map<ClipKey, V>, wanted: Map<ClipKey, V>): TileSubscriptionDelta =
    TileSubscriptionDelta(
        start = wanted.filter { (key, video) -> live[key] != video }.keys,
        stop = live.filter { (key, video) -> wanted[key] != video }.keys,
    )
