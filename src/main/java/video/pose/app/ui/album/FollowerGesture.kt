/*
 * Lists thirteen gesture kinds, from PLAY to VOICEOVER, as fixed constants.
 */
package video.pose.app.ui.album

internal enum class FollowerGesture {
    PLAY,
    SEEK,
    SCRUB,
    SPEED,
    ANGLE,
    STEP,
    MARK,
    TARGET,
    TRIM,
    LOOP,
    MARK_WALK,
    ZOOM,
    VOICEOVER,
}
