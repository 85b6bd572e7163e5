/*
 * Holds an immutable snapshot of the take machine; every field defaults to an idle voice-comment
 * take, and busy is computed from phase rather than stored.
 */
package video.pose.app.ui.album.player.comments

/**
 * Snapshot of the take machine.
 */
data class TakeState(
    val phase: TakePhase = TakePhase.IDLE,
    val kind: TakeKind = TakeKind.VOICE_COMMENT,
    val startedAt: Long = 0L,
    val previewAt: Long = 0L,
    val ref: String? = null,
    val take: TakeResult? = null,
    val discarded: TakeResult? = null,
    val interrupted: TakeInterruption? = null,
    val attempt: Int = 0,
) {
    /**
     * True only in ARMING, RECORDING or STOPPING; any other phase reads false.
     */
    val busy: Boolean
        get() = phase == TakePhase.ARMING ||
            phase == TakePhase.RECORDING ||
            phase == TakePhase.STOPPING

    companion object {
        val IDLE: TakeState = TakeState()
    }
}
