package video.pose.app.ui.album

/** What a tap on the strip should do. */
enum class StripTap { WATCH, IMPORT, ORDINARY }
