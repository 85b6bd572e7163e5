package video.pose.app.album

/** Playback speeds allowed in a shared session. */
val WATCH_SPEEDS = listOf(0.25f, 0.5f, 1f, 2f)

/** Camera and stream ids in a shared scene: 1 to 32 ASCII letters, digits or hyphens. */
val WATCH_SHORT_ID = Regex("[A-Za-z0-9-]{1,32}")

/** Rider, session and run ids in a shared scene: 1 to 64 letters, digits, `_`, `.`, `:` or `-`. */
fun watchIdName(id: String): Boolean = WATCH_ID_NAME.matches(id)

private val WATCH_ID_NAME = Regex("[A-Za-z0-9_.:-]{1,64}")
