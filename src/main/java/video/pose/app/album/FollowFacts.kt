/*
 * Snapshot of local player state: playhead position and playing, buffering and readiness flags.
 */
package video.pose.app.album

data class FollowFacts(
    val localUs: Long,
    val playing: Boolean,
    val buffering: Boolean,
    val ready: Boolean,
    val targetBuffered: Boolean,
)
