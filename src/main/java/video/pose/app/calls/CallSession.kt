package video.pose.app.calls

/**
 * The call the device is in: identity, local state and the server's
 * latest snapshot.
 */
data class CallSession(
    val callId: String,
    val group: String,
    val generation: Long,
    val groupName: String,
    val participantId: String,
    val connectionGeneration: Int,
    val phase: SessionPhase,
    val snapshot: CallSnapshot?,
    val micOn: Boolean = true,
    val minimized: Boolean = false,
    val startedAt: Long = 0L,
    val tryingSince: Long = 0L,
    val attempt: Int = 0,
    /** Which screen-share slot this device occupies, if any. */
    val screenSlot: ScreenSlot? = null,
    val entry: Long = 0L,
    val firstMediaAt: Long = 0L,
) {
    /**
     * True when the session is not connected and has been trying for
     * at least two minutes.
     */
    fun stuck(nowMs: Long): Boolean =
        phase != SessionPhase.CONNECTED && tryingSince > 0 && nowMs - tryingSince >= 120_000L

    /**
     * The server-owned recording state; falls back to `Recording()` when
     * there is no snapshot.
     */
    val recording: Recording get() = snapshot?.recording ?: Recording()
}
