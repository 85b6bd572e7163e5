package video.pose.app.chat

// Marks the message heard when no account state is set, reports a
// failure, and always schedules a refresh.
private suspend fun ChatGraph.markHeardOnce(hexMsgId: String) {
    runCatching {
        if (accountState == null) {
            store.markHeard(hexMsgId)
        }
    }.onFailure {
        report("event=chat heard failed ${describe(it)}")
    }
    // This sits outside runCatching, so the refresh runs even when marking heard throws.
    scheduleRefresh()
}
