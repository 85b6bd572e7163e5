/*
 * Bundles an optional BackgroundCamera and three callbacks, each defaulting to a no-op, so callers
 * set only those they need.
 */
package video.pose.app.ui.album

import video.pose.app.ui.home.BackgroundCamera

internal class FirstStepsContent(
    val background: BackgroundCamera? = null,
    val onBackgroundCamera: (Boolean) -> Unit = {},
    val onRetryBackgroundCamera: () -> Unit = {},
    val onRetrySafety: () -> Unit = {},
)
