package video.pose.app.album

/** Where a mark's audio lives. */
enum class MarkAudioState {
    NONE,
    LOCAL,
    PENDING,
    REMOTE,
}
