package video.pose.app.ui.settings

/** Process-wide reveal state, shared by every settings screen in the process. */
val processAdvancedReveal = AdvancedReveal()
