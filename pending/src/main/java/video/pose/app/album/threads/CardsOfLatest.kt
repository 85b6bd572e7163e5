package video.pose.app.album.threads

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import video.pose.app.album.ClipKey
import video.pose.app.album.RunKey

private suspend fun RoomVideoComments.cardsOfLatest(cards: List<VideoThreadCardRow>, ns: String, scope: ThreadScope): Flow<List<ThreadCard>> {
    // With no cards, neither marks nor voiceovers are subscribed to.
    if (cards.isEmpty()) return flowOf(emptyList())
    // The set keeps each run once, even when several cards share it.
    val runs = cards.mapTo(HashSet()) { RunKey(it.riderId, ClipKey(it.sessionId, it.runId)) }
    // Each source is narrowed to these runs and deduplicated, so changes elsewhere don't rebuild
    // cards. combine waits until both sources have emitted.
    return marks.marks
        .map { markedRuns(it, runs) }
        .distinctUntilChanged()
        .combine(voiceovers.voiceovers.map { readyRuns(it, runs) }.distinctUntilChanged(), ::Pair)
        .map { (markRuns, imageRuns) -> cards.toThreadCards(ns, scope, markRuns, imageRuns) }
        .distinctUntilChanged()
}
