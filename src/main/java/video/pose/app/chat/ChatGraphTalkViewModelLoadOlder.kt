package video.pose.app.chat

import kotlinx.coroutines.flow.update

/** Loads one page of older history, then records whether more remains and the reached history floor. */
internal suspend fun ChatGraph.TalkViewModel.loadOlder(graph: ChatGraph) {
    val more =
        try {
            graph.sync.loadOlder()
        } catch (_: Throwable) {
            ChatSync.Older.UNAVAILABLE
        }
    // Cleared on every outcome, including failure, so another load can start.
    olderLoading.set(false)
    val floor = try { graph.sync.historyFloor() } catch (_: Throwable) { null }
    _model.update {
        it.copy(
            olderMore = when {
                more == ChatSync.Older.MORE -> true
                // UNAVAILABLE keeps the previous flag, so a failed load never marks older history
                // as exhausted.
                more == ChatSync.Older.UNAVAILABLE -> it.olderMore
                else -> false
            },
            historyFloorSeq = floor ?: it.historyFloorSeq,
        )
    }
    scheduleRefresh()
}
