/*
 * Lists the notices a PlaybackControlsState can carry in its notices set.
 */
package video.pose.app.ui.album

enum class PlaybackNotice { SHORTENED, YIELDED_TO_CAPTURE }
