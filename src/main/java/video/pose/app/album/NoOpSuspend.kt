package video.pose.app.album

/**
 * Suspending callback that does nothing and returns without suspending.
 */
internal val noOpSuspend: suspend () -> Unit = { }
