/*
 * Enumerates seven live phases; no transitions between them are defined here.
 */
package video.pose.core.media

enum class LivePhase {
    NOT_STARTED,
    STARTING,
    LIVE,
    BEHIND,
    RECONNECTING,
    CSS_NOT_RECEIVING,
    ENDED,
}
