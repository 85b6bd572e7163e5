package video.pose.app.chat

// true when the presentation message row exists and is hidden.
private suspend fun ChatGraph.isHiddenMessage(hexMsgId: String): Boolean =
    store.presentationMessage(hexMsgId)?.hidden ?: false
