package video.pose.app.ui.talk

import video.pose.app.chat.PublicChannel

/**
 * Holds a public-channel listing state; every field has a default, so TalkDirectory() is an empty,
 * idle, problem-free state.
 */
data class TalkDirectory(
    val query: String = "",
    val channels: List<PublicChannel> = emptyList(),
    val next: String? = null,
    val loading: Boolean = false,
    val problem: TalkDirectoryProblem? = null,
    val joining: String? = null,
)
