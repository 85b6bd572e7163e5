package video.pose.app.ui.library

/**
 * How the library follows a watch room's navigation: the room the user detached from (never followed
 * while it is that room), and a tick that rides along each request, so a repeated follow differs from
 * the last request applied.
 */
data class NavFollowState(
    val detachedRoom: String? = null,
    val tick: Int = 0,
) {
    /** The room was left: a detach from it no longer holds. */
    fun left(): NavFollowState = copy(detachedRoom = null)
}
