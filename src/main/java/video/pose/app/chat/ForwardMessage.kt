package video.pose.app.chat

import video.pose.app.chat.state.AccountChannelScope

// Forwards a message to a group.
suspend fun forwardMessage(model: ChatGraph.TalkViewModel, id: String, group: String, source: AccountChannelScope?) {
    // Unlike create, archive and delete, this runs without taking the selection gate.
    model.forwardNow(id, group, source)
}
