package video.pose.app.album

import video.pose.core.media.IndexedPlaybackSelection

/** The outcome of opening a capture by reference.
 *
 * [CheckAgain] is not a capture: it tells the UI to read again. */
sealed interface AlbumOpen {
    /**
     * The only outcome that plays anything.
     */
    data class Replay internal constructor(internal val selection: IndexedPlaybackSelection) : AlbumOpen

    /** Why the capture could not be opened. */
    data class Details(val reason: Reason) : AlbumOpen

    /**
     * Unlike Details, this carries no reason, so the UI should read again rather than explain.
     */
    data object CheckAgain : AlbumOpen

    /**
     * Each reason ends this attempt with an explanation instead of a replay.
     */
    enum class Reason {
        /** No row carries this id in the account listing. */
        NOT_LISTED,

        /** This capture is not one of our own runs. */
        NOT_OWN_RUN,

        /** This is our run but not a camera within it. */
        NOT_A_CAMERA_OF_THIS_RUN,

        /** No pairing is known. */
        NOT_PAIRED,
        /** A pairing may exist, but it cannot be confirmed. */
        PAIRING_UNKNOWN,

        /** The run exists but leaves nothing to replay. */
        NOTHING_TO_REPLAY,

        /** The pairing has ended. */
        PAIRING_ENDED,
    }
}
