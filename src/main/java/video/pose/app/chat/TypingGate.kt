package video.pose.app.chat

/**
 * Pure decision for the outgoing typing-presence cadence: at most one send per
 * MIN_GAP_MS while the composer is non-empty in the foreground.
 */
class TypingGate {
    private var lastSentAt = Long.MIN_VALUE

    /**
     * Whether a send should fire now; stamps the clock atomically on true.
     */
    @Synchronized fun shouldSend(now: Long, composerNonEmpty: Boolean, foreground: Boolean): Boolean {
        if (!composerNonEmpty || !foreground) return false
        // Test the sentinel first, because now minus Long.MIN_VALUE overflows negative and would
        // block the very first send.
        if (lastSentAt != Long.MIN_VALUE && now - lastSentAt < MIN_GAP_MS) return false
        // Only allowed sends stamp the clock, so refused calls never stretch the gap.
        lastSentAt = now
        return true
    }

    /** Drop the gap so the next non-empty composer sends at once. */
    @Synchronized fun reset() { lastSentAt = Long.MIN_VALUE }

    companion object { const val MIN_GAP_MS = 3_000L }
}
