package video.pose.app.calls

/**
 * Callbacks registered by the call screen for the notification's actions.
 */
object CallActions {
    /**
     * Supplies the current call generation; while null, every action is accepted.
     */
    @Volatile var generation: (() -> Long?)? = null

    /** Handles a notification action with its call id. */
    @Volatile var handler: ((action: String, callId: String?) -> Unit)? = null

    /** Ends the current screen share. */
    @Volatile var stopShare: (() -> Unit)? = null

    /**
     * Hang-up, mute and stop-share actions are dropped when their generation no
     * longer matches the current one; anything else is accepted.
     */
    fun accepts(
        action: String?,
        given: Long,
        current: Long?,
    ): Boolean {
        val carriesGeneration =
            action == "video.pose.app.action.CALL_HANGUP" ||
                action == "video.pose.app.action.CALL_MUTE" ||
                action == "video.pose.app.action.CALL_STOP_SHARE"
        // Example: a hang-up carrying 3 when current is 4 is dropped; with current null, it
        // passes.
        return !carriesGeneration || current == null || given == current
    }
}
