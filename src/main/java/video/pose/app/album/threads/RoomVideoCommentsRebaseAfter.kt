/*
 * Reads the completed op's expected revision, finds later pending patches on the same item, and
 * rewrites those that expect the same revision.
 */
package video.pose.app.album.threads

// Moves pending patches that still expect the completed op's base revision onto the new revision.
internal suspend fun RoomVideoComments.rebaseOps(
    done: VideoThreadOpRow,
    ns: String,
    key: VideoKey,
    revision: Long,
) {
    // A completed op with no expected revision leaves nothing to rebase.
    val base = RoomVideoComments.expectedOf(done.body) ?: return
    val ids = ArrayList<String>()
    // Only patches queued after the completed op (higher localOrder) for the same ref are
    // candidates.
    db.query(
        """
            SELECT operationId FROM video_thread_ops_v1
            WHERE ns=? AND type='PATCH' AND status='PENDING'
            AND riderId=? AND sessionId=? AND runId=? AND refKind=? AND refId=? AND localOrder>?
        """.trimIndent(),
        arrayOf<Any?>(ns, key.riderId, key.sessionId, key.runId, done.refKind, done.refId, done.localOrder),
    ).use { cur -> while (cur.moveToNext()) ids.add(cur.getString(0)) }
    // Ids whose rows are gone are dropped.
    ids.mapNotNull { id -> dao.op(ns, id) }
        .filter { RoomVideoComments.expectedOf(it.body) == base }
        .forEach { row -> dao.putOp(row.copy(body = RoomVideoComments.withExpected(row.body, revision))) }
}
