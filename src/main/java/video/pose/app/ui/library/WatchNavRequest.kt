/*
 * Holds a watch room's nav together with a follow nonce and a refollow count.
 */
package video.pose.app.ui.library

import video.pose.app.album.WatchNav

/**
 * Being a data class, two requests are equal only if all four fields match.
 */
data class WatchNavRequest(
    val roomId: String,
    val nav: WatchNav,
    val followNonce: Long,
    /** Defaults to 0. */
    val refollow: Int = 0,
)
