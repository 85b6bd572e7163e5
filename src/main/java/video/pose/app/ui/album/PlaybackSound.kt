/*
 * Sound states for the controls; PlaybackControlsState defaults to UNAVAILABLE_IN_REPLAY.
 */
package video.pose.app.ui.album

enum class PlaybackSound {
    UNAVAILABLE_IN_REPLAY, NONE_RECORDED, MUTED, ON
}
