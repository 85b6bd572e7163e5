package video.pose.app.ui.account

/** Suspending link and unlink actions for Google; each returns an error line, or null. */
class GoogleLinkActions(
    val link: suspend () -> String?,
    val unlink: suspend () -> String?,
)
