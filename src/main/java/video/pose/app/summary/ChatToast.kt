package video.pose.app.summary

/** One-shot chat notices. */
enum class ChatToast {
    FAILED,

    CONFLICT,

    RESTORE_FAILED,

    SKIPPED,

    REFUSED,
}
