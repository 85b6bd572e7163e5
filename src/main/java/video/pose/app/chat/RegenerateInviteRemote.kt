/*
 * Requests an invite from the remote; a value is applied to group state, persisted and adopted as
 * the group's URL, while any other answer posts a notice.
 */
package video.pose.app.chat

import video.pose.app.ui.talk.TalkNotice

suspend fun ChatGraph.regenerateInviteRemote(
    model: ChatGraph.TalkViewModel,
    group: String,
) {
    // Every branch ends in scheduleRefresh, so the view reloads whether or not an invite came
    // back.
    when (val answer = remote.invite(true)) {
        is ChatAnswer.Value -> {
            model.setGroupState(answer.value)
            persistInvite(answer.value)
            model.adoptInviteUrl(group, answer.value)
            model.scheduleRefresh()
        }
        is ChatAnswer.GroupChanged ->
            model.notice(
                if (answer.code == "channel_archived") TalkNotice.CHANNEL_ARCHIVED
                else TalkNotice.MEMBERS_FAILED,
            ).also { model.scheduleRefresh() }
        else -> model.notice(TalkNotice.MEMBERS_FAILED).also { model.scheduleRefresh() }
    }
}
