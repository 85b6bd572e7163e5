package video.pose.app.ui.album.player.comments

/** Where the mic permission stands for a recording surface. */
enum class MicState {
    /** Already granted. */
    READY,

    /** Not decided yet. */
    PENDING,

    /** Refused. */
    DENIED,

    /** No microphone to use. */
    UNAVAILABLE,
}
