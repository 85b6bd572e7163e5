package video.pose.app.chat

/**
 * Automatic voice-verify failure memory, keyed by message id, plus a stored
 * rearm version.
 */
interface VoiceVerifyLedger {
    /** Time of the last recorded failure for [messageId], else null. */
    fun lastFailureAt(messageId: String): Long?

    /** Record a failure for [messageId] at [atMs]. */
    fun recordFailure(messageId: String, atMs: Long)

    /** Drop any recorded failure for [messageId]. */
    fun forget(messageId: String)

    /** The stored rearm version, null when none. */
    fun rearmVersion(): Long?

    /** Store the rearm version. */
    fun setRearmVersion(version: Long)
}
