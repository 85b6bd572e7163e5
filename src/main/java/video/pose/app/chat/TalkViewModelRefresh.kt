package video.pose.app.chat

/**
 * Loads the pending join request and reports a failure instead of throwing.
 */
suspend fun ChatGraph.TalkViewModel.talkViewModelRefresh(graph: ChatGraph) {
    // Any Throwable is reported and not rethrown to the caller.
    try {
        refreshPendingJoin()
    } catch (cause: Throwable) {
        graph.report("event=chat pending join load failed " + graph.describe(cause))
    }
}
