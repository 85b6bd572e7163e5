package video.pose.app.ui

/**
 * Posting notifications on API 33+ needs a runtime grant. Asked only once signed in and after
 * the other dialogs are done.
 */
object NotificationPermission {
    const val NAME = "android.permission.POST_NOTIFICATIONS"

    /**
     * False below API 33, and false once granted or answered, so an answered request isn't
     * repeated.
     */
    fun shouldAsk(
        sdk: Int,
        granted: Boolean,
        answered: Boolean,
        signedIn: Boolean,
        otherDialogsDone: Boolean,
    ): Boolean =
        sdk >= 33 && signedIn && otherDialogsDone && !granted && !answered
}
