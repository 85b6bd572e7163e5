/*
 * Enumerates four live notice kinds, including NONE for no notice.
 */
package video.pose.core.media

enum class LiveNotice {
    NONE,
    DELAYED_CONTINUOUS,
    MISSED_CONTENT,
    UNAVAILABLE,
}
