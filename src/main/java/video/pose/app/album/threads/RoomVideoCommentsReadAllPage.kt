/*
 * Marks a thread scope read: raises the local all-read mark at once, then queues a pending
 * READ_ALL operation.
 */
package video.pose.app.album.threads

import video.pose.app.speech.SpeechPrincipal

/** 全部已读：有 throughSeq 时先乐观推进本地 all_read 水位，再入队 READ_ALL 操作。 */
internal suspend fun RoomVideoComments.readAllPage(
    throughSeq: Long?, ns: String, scope: ThreadScope, opId: String, p: SpeechPrincipal,
) {
    // throughSeq 为空时不动本地水位
    throughSeq?.let {
        val c = dao.cutoff(ns, scope.group, scope.generation)
        // maxOf never lowers the mark: a stored 40 with throughSeq 25 stays 40, and admissionSeq
        // is kept.
        dao.putCutoff(VideoThreadCutoffRow(ns, scope.group, scope.generation,
            maxOf(c?.allReadSeq ?: 0L, it), c?.admissionSeq ?: 0L))
    }
    dao.putOp(VideoThreadOpRow(ns, opId, "READ_ALL", "", "", "", null, null, null,
        ThreadWireCodec.readAllBody(scope, opId, throughSeq), "PENDING", null,
        p.accountId, p.bindingVersion, scope.group,
        scope.generation, dao.maxOrder(ns) + 1, wallMs()))
}
