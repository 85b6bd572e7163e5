package video.pose.app.ui.settings

/**
 * Every callback defaults to a no-op, and the default onQuit always reports success.
 */
class AboutSettings(
    val onRecheckUploads: () -> Unit = {},
    val onLicenses: () -> Unit = {},
    val onDeveloper: () -> Unit = {},
    /** Returns true when the process is actually going down; false = the app
     * refuses while something is running. */
    val onQuit: () -> Boolean = { true },
    /** Null = unavailable. */
    val onSupport: (() -> Unit)? = null,
)
