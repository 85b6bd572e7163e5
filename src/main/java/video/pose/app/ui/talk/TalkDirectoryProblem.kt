package video.pose.app.ui.talk

/**
 * Lists four problem kinds a TalkDirectory can carry in its problem field.
 */
enum class TalkDirectoryProblem {
    NEED_ACCOUNT,
    OFFLINE,
    BUSY,
    FAILED,
}
