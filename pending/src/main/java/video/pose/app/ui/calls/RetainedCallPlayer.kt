package video.pose.app.ui.calls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

/** Whether the current player placement receives input; defaults to true. */
internal val LocalPlayerInteractive = compositionLocalOf { true }

/**
 * Player placement kept across placement changes: the body is a movable-content
 * lambda retained in the returned [RetainedCallPlayer], so it can move without
 * being rebuilt. The latest [content] is always the one invoked.
 */
@Composable
internal fun rememberRetainedCallPlayer(content: @Composable () -> Unit): RetainedCallPlayer {
    // Read through updated state, so the retained lambda calls the newest content without being
    // recreated.
    val current by rememberUpdatedState(content)
    // Created once, because a new movable would lose the content's state.
    val movable = remember { movableContentOf { current() } }
    return remember { RetainedCallPlayer(movable) }
}
