package video.pose.app.chat

import video.pose.app.ui.talk.TalkNotice

/**
 * Runs [send] for [sender] under the snapshotted [expected] selection and epoch. A sent outcome schedules a refresh,
 * a pin limit posts its notice, and a refusal posts the notice [refused] maps it to, if any, then schedules a refresh.
 */
internal suspend fun ChatGraph.TalkViewModel.sendMetaAction(
    expected: Pair<String, Long>,
    sender: ChatComposer,
    send: suspend (key: ChatComposer, selection: String, epoch: Long) -> ChatMeta.Sent,
    refused: (ChatMeta.Sent) -> TalkNotice? = IgnoreSentMeta,
) {
    when (val held = send(sender, expected.first, expected.second)) {
        // Only sent and refused outcomes schedule a refresh; a pin limit posts its notice alone.
        ChatMeta.Sent.SENT -> scheduleRefresh()
        ChatMeta.Sent.PIN_LIMIT -> notice(TalkNotice.PIN_LIMIT)
        ChatMeta.Sent.REFUSED -> {
            refused(held)?.let { notice(it) }
            // A refusal refreshes even when it maps to no notice.
            scheduleRefresh()
        }
    }
}
