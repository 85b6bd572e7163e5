package video.pose.app.album.threads

import kotlin.collections.ArrayList

/**
 * Stores each of [items] whose held row [ThreadMerge.accepts] it and returns the
 * accepted items in input order. Afterwards every pending MARK_META / VOICEOVER_META
 * op for any of [items] is marked done.
 */
internal suspend fun RoomVideoComments.applyItemsAccepted(
    items: List<ThreadItem>,
    ns: String,
    tid: String,
    key: VideoKey,
): ArrayList<ThreadItem> {
    val accepted = ArrayList<ThreadItem>()
    for (item in items) {
        val held = dao.item(ns, tid, item.ref.kind.wire, item.ref.id)
        // The held row is read before writing so accepts judges against stored state; rejected
        // items are neither stored nor returned.
        if (!ThreadMerge.accepts(held, item)) continue
        dao.putItem(ThreadMerge.row(ns, tid, key, item, held))
        accepted.add(item)
    }
    // A second pass after all writes marks ops for every item, rejected ones included.
    for (item in items) {
        for (kind in listOf(ThreadOpType.MARK_META, ThreadOpType.VOICEOVER_META)) {
            val op = dao.opFor(ns, kind.name, key.riderId, key.sessionId, key.runId, item.ref.kind.wire, item.ref.id)
            // Only PENDING ops change; a missing op is skipped.
            if (op?.status == "PENDING") dao.putOp(op.copy(status = "DONE"))
        }
    }
    return accepted
}
