package video.pose.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import video.pose.app.chat.ShareTarget

/**
 * App-scope holders for share-link actions, so destinations can reach them without having them
 * passed through their call sites.
 */
object ShareLinks {
    /** Action that shares a link for the given target, or null when none is installed. */
    val sender = MutableStateFlow<((ShareTarget) -> Unit)?>(null)

    /** Action that produces the link text for the given target (null when the channel gives no link), or null when none is installed. */
    val reader = MutableStateFlow<(suspend (ShareTarget) -> String?)?>(null)
}
