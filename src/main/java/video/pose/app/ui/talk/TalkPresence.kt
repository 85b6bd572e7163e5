package video.pose.app.ui.talk

/**
 * Where the peer is.
 */
enum class TalkPresence { NEARBY, UNKNOWN }
