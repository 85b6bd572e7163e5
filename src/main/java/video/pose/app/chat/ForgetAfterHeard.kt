package video.pose.app.chat

private suspend fun ChatGraph.forgetAfterHeard(hexMsgId: String) {
    if (accountState == null) {
        // Unlike markHeardOnce, a throw here skips both forgetting playback and the refresh.
        store.markHeard(hexMsgId)
    }
    talk?.forgetPlayback(hexMsgId)
    scheduleRefresh()
}
