package video.pose.app.calls

/**
 * Closed set of screen-share states, so a when over ScreenUi covers None, Mine and Other without
 * an else branch.
 */
sealed interface ScreenUi {
    /**
     * No screen share visible.
     */
    data object None : ScreenUi

    /**
     * The local user is sharing. [starting] is true while the share
     * is still starting.
     */
    data class Mine(val starting: Boolean) : ScreenUi

    /**
     * Another participant is sharing.
     *
     * [aspect] is the presenter's frame aspect ratio when known.
     */
    data class Other(
        val ownerParticipantId: String,
        val ownerName: String,
        val uid: Long,
        val aspect: Float? = null,
    ) : ScreenUi
}
