package video.pose.app.support

/** What a press meant, so the surface can answer it without guessing. */
enum class DictationPress { STARTED, STOPPED, NEEDS_PERMISSION, IGNORED }
