package video.pose.app.ui.talk.schedule

/**
 * A stage of the sheet: [CREATE] or [PICKER].
 */
enum class Stage { CREATE, PICKER }
