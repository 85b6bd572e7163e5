/*
 * Turns each pair of marks and voiceovers maps into a list of card models, one per stored card row
 * and in the same order. Each emission first reads the latest row for every thread inside one Room
 * transaction. It then builds each card's preview from that row, the live cached item, a
 * still-matching server preview and the run's matching mark or voiceover. The rows, namespace and
 * scope are fixed at construction, so only the maps and the read-back data change between
 * emissions.
 */
package video.pose.app.album.threads

import androidx.room.RoomDatabase
import androidx.room.withTransaction
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.album.ClipKey
import video.pose.app.album.RunKey
import video.pose.app.album.RunMark
import video.pose.app.album.RunVoiceover

/** Re-derive the card list when the marks / voiceovers maps change. */
class CardsOfMapCollector(
    private val downstream: FlowCollector<List<VideoThreadCardModel>>,
    private val comments: RoomVideoComments,
    private val cards: List<VideoThreadCardRow>,
    private val ns: String,
    private val scope: ThreadScope,
) : FlowCollector<Pair<Map<RunKey, List<RunMark>>, Map<RunKey, List<RunVoiceover>>>> {
    override suspend fun emit(value: Pair<Map<RunKey, List<RunMark>>, Map<RunKey, List<RunVoiceover>>>) {
        val (marksMap, voiceMap) = value
        // The latest item per thread, read in one transaction.
        val latestById = (comments.db as RoomDatabase).withTransaction {
            comments.latestRowsOf(cards, ns)
        }
        val models = ArrayList<VideoThreadCardModel>(cards.size)
        for (row in cards) {
            val video = VideoKey(row.riderId, row.sessionId, row.runId)
            val run = RunKey(row.riderId, ClipKey(row.sessionId, row.runId))
            // Null when the transaction returned nothing for this thread; previewOf then receives
            // a null row.
            val latestRow = latestById[row.threadId]
            // Only looked up when both the latest kind and the latest id are present; the cache
            // key takes the form "kind:id".
            val live = row.latestKind?.let { kind ->
                row.latestId?.let { id -> comments.cache(ns, video).value["$kind:$id"] }
            }
            // A cached server preview is used only while it still describes the row's latest item and kind.
            val serverPreview = comments.latestPreviews[ns + "|" + row.threadId]
                ?.takeIf { it.ref.id == row.latestId && it.ref.kind.wire == row.latestKind }
            // Within the run's lists, only the first mark or voiceover whose id equals the row's
            // latest id is passed.
            val (preview, previewAtSeq) = previewOf(
                row = latestRow,
                mark = marksMap[run]?.firstOrNull { it.id == row.latestId },
                vo = voiceMap[run]?.firstOrNull { it.key.id == row.latestId },
                wire = live,
                latest = serverPreview,
            )
            models += VideoThreadCardModel(
                threadId = row.threadId,
                key = video,
                scope = scope,
                title = row.title,
                activitySeq = row.activitySeq,
                liveCount = row.liveCount,
                unread = row.unreadCount,
                preview = preview,
                previewRecording = previewAtSeq,
                openRef = if (row.openKind != null && row.openId != null) {
                    RefKind.of(row.openKind)?.let { ThreadRef(it, row.openId) }
                } else {
                    null
                },
                posterCameraId = comments.posters[ns + "|" + row.threadId],
            )
        }
        // Exactly one list is emitted per upstream value, and it is empty when there are no card
        // rows.
        downstream.emit(models)
    }
}
