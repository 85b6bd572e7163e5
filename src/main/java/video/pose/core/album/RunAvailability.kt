/*
 * Lists nine RunAvailability states as plain constants without logic.
 */
package video.pose.core.album

enum class RunAvailability {
    NOT_CHECKED,
    PENDING,
    PLAYABLE_PREFIX,
    PLAYABLE,
    PARTIAL,
    TIMING_NOT_VERIFIED,
    NO_SAFE_INTERVAL,
    UNAVAILABLE,
    EXPIRED,
}
