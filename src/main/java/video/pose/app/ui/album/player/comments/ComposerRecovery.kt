/*
 * Calls `composer.recover()` only when `mobile` is true, and runs again each time the composer,
 * thread state, voiceovers or mobile flag changes, since these are the LaunchedEffect keys.
 */
package video.pose.app.ui.album.player.comments

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
internal fun ComposerRecoveryEffect(
    composer: ComposerController,
    threadState: CommentsState,
    voiceovers: Any?,
    mobile: Boolean,
) = LaunchedEffect(composer, threadState, voiceovers, mobile) { if (mobile) composer.recover() }
