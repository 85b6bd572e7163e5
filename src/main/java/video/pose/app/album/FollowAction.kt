/*
 * Models four follow outcomes, where Whole and Seek carry a ptsUs value and Whole also carries an
 * anchor.
 */
package video.pose.app.album

sealed interface FollowAction {
    data object None : FollowAction
    data object Wait : FollowAction
    data class Whole(val anchor: WatchAnchor, val ptsUs: Long) : FollowAction
    data class Seek(val ptsUs: Long) : FollowAction
}
