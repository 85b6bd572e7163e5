package video.pose.app.album

/**
 * What one camera's motion looks like here, on this device, as the card
 * shows it.
 */
sealed interface Copy {

    /** Nothing plans it. */
    data object None : Copy

    /** The copy is in progress; [totalParts] is null while the size is unknown. */
    data class Downloading(
        val doneParts: Int,
        val totalParts: Int?,
        val bytesPerSecond: Long = 0,
    ) : Copy

    /** It can be brought down. */
    data object Offline : Copy

    /** Not usable here, for the given reason. */
    data class Unavailable(val why: Why) : Copy

    /** Why it cannot be brought down. */
    enum class Why {
        /**
         * Unavailable always carries exactly one of these reasons; adding an entry breaks every
         * exhaustive when over Why until it handles the new case.
         */
        NO_SPACE,

        /** Not a paired channel yet. */
        NOT_PAIRED,

        /** Paired, but the timing on this link has not been verified. */
        TIMING_NOT_VERIFIED,

        /** No motion was captured here, so there is nothing here to bring across. */
        NOT_RECORDED,

        /** The source refused the copy. */
        REFUSED,

        /** The source is unreachable right now. */
        NETWORK,

        /** The source's label cannot be used. */
        DAMAGED,

        /** The source has not been recorded yet. */
        WAITING_FOR_SOURCE,

        /** This device cannot read the source's recording. */
        NO_ACCESS,

        /** The source is recorded but serves no video for it. */
        NO_VIDEO,

        /** The source's take has not been uploaded yet. */
        NOT_UPLOADED,

        /** The source is still processing the take. */
        PROCESSING,
    }
}
