package video.pose.app.chat

import video.pose.app.ui.talk.TalkNotice

/**
 * Asks the remote to add the given device as a member, shows a notice on
 * failure, then pokes sync, follows enrollment and schedules a refresh.
 */
suspend fun ChatGraph.talkViewModelAddPairedPhone(
    device: String,
    model: ChatGraph.TalkViewModel,
) {
    // Only a Value answer updates group state; unknown change codes and other answers show
    // MEMBERS_FAILED.
    when (val answer = remote.addMember(device)) {
        is ChatAnswer.Value -> model.setGroupState(answer.value)
        is ChatAnswer.GroupChanged -> model.notice(
            when (answer.code) {
                "invite_required" -> TalkNotice.INVITE_REQUIRED
                "channel_archived" -> TalkNotice.CHANNEL_ARCHIVED
                else -> TalkNotice.MEMBERS_FAILED
            },
        )
        else -> model.notice(TalkNotice.MEMBERS_FAILED)
    }
    // These run whether or not the add succeeded.
    sync.poke()
    followEnrollment()
    model.scheduleRefresh()
}
