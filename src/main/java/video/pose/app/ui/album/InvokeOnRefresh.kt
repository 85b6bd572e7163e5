package video.pose.app.ui.album

/** Invokes the refresh callback. */
internal fun invokeOnRefresh(onRefresh: () -> Unit) {
    // Runs the callback directly on the caller's thread; anything it throws propagates.
    onRefresh()
}
