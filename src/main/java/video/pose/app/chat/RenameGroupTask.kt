/*
 * Renames a group remotely, then adopts the returned memberships or shows a notice; sync and
 * refresh run on every outcome.
 */
package video.pose.app.chat

import video.pose.app.ui.talk.TalkNotice
import video.pose.app.ui.talk.TalkActions

internal suspend fun renameGroupTask(
    graph: ChatGraph,
    group: String,
    name: String,
    actions: TalkActions,
    model: ChatGraph.TalkViewModel,
) {
    // Only the code "channel_archived" gives the archived notice; every other non-success answer
    // shows the members-failed notice.
    when (val answer = graph.remote.rename(group, name)) {
        is ChatAnswer.Value -> runCatching { graph.sync.adoptMemberships(answer.value.memberships) }
        is ChatAnswer.GroupChanged -> model.notice(
            if (answer.code == "channel_archived") TalkNotice.CHANNEL_ARCHIVED
            else TalkNotice.MEMBERS_FAILED,
        )
        else -> model.notice(TalkNotice.MEMBERS_FAILED)
    }
    graph.sync.poke()
    runCatching { model.refreshNow() }
}
