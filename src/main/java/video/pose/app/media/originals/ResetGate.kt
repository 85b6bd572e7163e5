package video.pose.app.media.originals

/**
 * Outcome of the reset check: either open, or refused with the number of
 * unreceipted items and an optional reason.
 */
sealed interface ResetGate {
    data object Open : ResetGate

    /**
     * unreceipted is the count of blocking items. reason may be null.
     */
    data class Refused(
        val unreceipted: Long,
        val reason: String?
    ) : ResetGate
}
