package video.pose.app.chat

import kotlinx.coroutines.flow.update

// Stores the group's channel link. On failure an existing link for the same
// group is kept; otherwise the link is marked unavailable.
internal suspend fun requestChannelLinkTask(
    graph: ChatGraph,
    group: String,
    model: ChatGraph.TalkViewModel,
) {
    // Any answer other than Value counts as a failure.
    when (val answer = graph.remote.channelLink(group)) {
        is ChannelLinkAnswer.Value -> model._channelLink.update {
            // A success replaces any prior state, including another group's link.
            ChannelLinkState(group = group, url = answer.url)
        }
        else -> model._channelLink.update { prior ->
            if (prior?.group == group && prior?.url != null) prior
            else ChannelLinkState(group = group, url = null, failed = true)
        }
    }
}
