/*
 * Defines exactly two session states, ACTIVE and ENDED, with no intermediate value between them.
 */
package video.pose.core.model

enum class SessionState {
    ACTIVE,
    ENDED,
}
