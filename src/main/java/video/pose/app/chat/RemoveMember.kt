package video.pose.app.chat

import video.pose.app.ui.talk.TalkNotice

/** Removes a device from the group. */
suspend fun ChatGraph.removeMember(
    group: String,
    device: String,
    model: ChatGraph.TalkViewModel,
) {
    // Success shows nothing; recording_live maps to REMOVE_RECORDING, and any other failure maps
    // to MEMBERS_FAILED.
    when (val answer = remote.removeMember(group, device)) {
        is ChatAnswer.Value -> Unit
        is ChatAnswer.GroupChanged ->
            model.notice(
                if (answer.code == "recording_live") TalkNotice.REMOVE_RECORDING
                else TalkNotice.MEMBERS_FAILED,
            )
        else -> model.notice(TalkNotice.MEMBERS_FAILED)
    }
    // Runs whether or not the removal succeeded.
    sync.poke()
    followEnrollment()
    model.scheduleRefresh()
}
