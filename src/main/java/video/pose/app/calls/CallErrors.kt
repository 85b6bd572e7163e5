/*
 * Groups the calls error codes as compile-time string constants, so code can compare a received
 * code against a named value instead of repeating the literal.
 */
package video.pose.app.calls

/** Wire identifiers for calls protocol errors. */
object CallErrors {
    /**
     * Each value is the exact lowercase snake_case text used on the wire, so renaming a constant
     * is harmless but editing its string changes which code it matches.
     */
    const val RESTORE_EXPIRED = "restore_expired"
    const val STALE_REVISION = "stale_revision"
    const val CALL_ENDED = "call_ended"
    const val SCREEN_BUSY = "screen_busy"
    const val SCREEN_STALE = "screen_stale"
    const val SCREEN_REVOKED = "screen_revoked"
    const val RECORDING_BUSY = "recording_busy"
    const val CALL_FULL = "call_full"
    const val MEMBERSHIP_REQUIRED = "membership_required"
    const val UNKNOWN_ENTRY = "unknown_entry"
    const val ALREADY_CONNECTED = "already_connected"
    const val LINK_INVALID = "link_invalid"
    const val PROVIDER_UNAVAILABLE = "provider_unavailable"
    const val CALL_LIVE = "call_live"
    const val POSE_RECORDING = "pose_recording"
}
