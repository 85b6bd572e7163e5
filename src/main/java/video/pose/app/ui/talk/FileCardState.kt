package video.pose.app.ui.talk

/** State a file card in a conversation is shown in. */
enum class FileCardState {
    /**
     * Declaration order sets ordinals, so reordering changes compareTo results.
     */
    UPLOADING,
    UPLOAD_PAUSED,
    UPLOAD_FAILED,
    REMOTE,
    DOWNLOADING,
    WAITING,
    DOWNLOAD_PAUSED,
    DOWNLOAD_FAILED,
    CORRUPT,
    UNAVAILABLE,
    NO_SPACE,
    SAVED,
}
