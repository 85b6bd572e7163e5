package video.pose.app.chat

import video.pose.app.ui.talk.TalkNotice
import video.pose.app.ui.talk.TalkActions

// On success the returned group state is applied to the view model directly,
// then the memberships are adopted from the same answer.
internal suspend fun renameGroupWithStateTask(
    graph: ChatGraph,
    group: String,
    name: String,
    actions: TalkActions,
    model: ChatGraph.TalkViewModel,
) {
    when (val answer = graph.remote.rename(group, name)) {
        is ChatAnswer.Value -> {
            // State is set first, so a swallowed adoption failure still leaves it applied.
            model.setGroupState(answer.value)
            runCatching { graph.sync.adoptMemberships(answer.value.memberships) }
        }
        is ChatAnswer.GroupChanged -> model.notice(
            if (answer.code == "channel_archived") TalkNotice.CHANNEL_ARCHIVED
            else TalkNotice.MEMBERS_FAILED,
        )
        else -> model.notice(TalkNotice.MEMBERS_FAILED)
    }
    // Poke and refresh run whatever the answer was.
    graph.sync.poke()
    runCatching { model.refreshNow() }
}
