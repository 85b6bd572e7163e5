/*
 * Clip states that RiderProjection reads; three of them count as proof that media exists.
 */
package video.pose.core.projection

enum class ClipAvailability {
    PREPARING,
    WAITING_TRANSFER,
    PLAYABLE_PREFIX,
    COMPLETE,
    PARTIAL,
    MISSING,
    FAILED,
}
