package video.pose.app.ui.album.player.comments

/**
 * One thing that happened to a take.
 */
sealed interface TakeInput {
    data class Mic(val at: Long) : TakeInput

    data class Armed(val at: Long) : TakeInput

    /**
     * Only a start carries a ref and attempt; StartFailed and ArmFailed carry no time or detail.
     */
    data class Started(val at: Long, val ref: String, val attempt: Int) : TakeInput

    data object StartFailed : TakeInput

    data object ArmFailed : TakeInput

    data class Signal(val event: TakeEvent) : TakeInput

    data class Stop(val at: Long) : TakeInput

    /**
     * A sealed take carries its finished result along with the time it was sealed.
     */
    data class Sealed(val take: TakeResult, val at: Long) : TakeInput

    /** The recorder could not seal the take. */
    data object SealFailed : TakeInput

    data object Discard : TakeInput

    data object UndoDiscard : TakeInput

    data class Send(val at: Long) : TakeInput

    data object Sent : TakeInput

    data object SendFailed : TakeInput

    /** A previously recorded take brought back. */
    data class Restored(val take: TakeResult) : TakeInput

    /** Recording had to stop. Carries WHY. */
    data class Interrupted(val why: TakeInterruption) : TakeInput
}
