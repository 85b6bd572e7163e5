package video.pose.app.ui.album

/**
 * What the viewing surface shows in place of the player.
 */
enum class VideoDocView {
    /**
     * A surface shows exactly one of these states at a time.
     */
    IMPORTING,

    /** The cache is being read. */
    LOADING,

    /** Nothing has been generated for this clip. Offer to, do not start. */
    NOT_GENERATED,

    /** A generation is running in this window. */
    GENERATING,

    /** A generation is running, but not in this window. */
    DEFERRED,

    READY,

    /** A translation is running. */
    TRANSLATING,

    /** The run ended in a way that is not "done". Said as a fault and offered as a retry. */
    FAILED,

    /** **Cloud backend, no network.** Kept apart from [FAILED]. */
    OFFLINE,

    /** A run completed over the clip and its **audio track does not hold speech.** */
    NO_SPEECH,

    /** The clip's **audio cannot be decoded** — not "no words" but "we could not listen". */
    UNREADABLE,
}
