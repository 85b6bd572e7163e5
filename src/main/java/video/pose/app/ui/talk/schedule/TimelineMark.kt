package video.pose.app.ui.talk.schedule

/**
 * A timeline row's relation to the session.
 */
enum class TimelineMark { NONE, DONE, CURRENT, UPCOMING }
