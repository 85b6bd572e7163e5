/*
 * Lists five RunTap choices as plain constants without wire text or logic.
 */
package video.pose.core.album

enum class RunTap {
    DETAILS,
    CURRENT_RUN,
    PENDING_PLAYER,
    REPLAY,
    REVALIDATE,
}
