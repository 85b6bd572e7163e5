package video.pose.app.ui.library

import video.pose.app.album.demos.DemoRunSource

/**
 * A run identified by [ref], shown under [title], together with the [source] it came from.
 */
data class ClipboardRun(
    val ref: String,
    val title: String,
    val source: DemoRunSource,
)
