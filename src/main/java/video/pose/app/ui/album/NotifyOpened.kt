package video.pose.app.ui.album

/** A clip is now on screen: tell the caller. */
internal fun notifyOpened(onOpened: () -> Unit) {
    // Runs on the caller's thread; anything onOpened throws reaches the caller.
    onOpened()
}
