package video.pose.app.chat

import video.pose.app.chat.state.AccountChannelScope

/** shares message [id] from [source] through the model and waits for it to finish. */
internal suspend fun shareMessageWait(
    model: ChatGraph.TalkViewModel,
    id: String,
    source: AccountChannelScope?,
) = model.shareNow(id, source)
