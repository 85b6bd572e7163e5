/*
 * Bundles playback control callbacks, each defaulting to a no-op lambda.
 */
package video.pose.app.ui.album

class PlaybackControlsActions(
    val pause: () -> Unit = {},
    val resume: () -> Unit = {},
    val restart: () -> Unit = {},
    val seek: (Long) -> Unit = {},
    val sound: (Boolean) -> Unit = {},
)
