package video.pose.app.chat

/**
 * Collects the store's entry changes for the given model; never returns.
 */
suspend fun ChatGraph.talkViewModelEntriesCollect(model: ChatGraph.TalkViewModel) {
    // Signals are handled one at a time until the calling coroutine is cancelled.
    store.entryChanges.collect(TalkViewModelEntriesCollector(model))
}
