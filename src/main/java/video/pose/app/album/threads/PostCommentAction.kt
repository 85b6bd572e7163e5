/*
 * Queues a pending metadata operation for a comment draft once the speech principal is confirmed
 * unchanged, keeping an existing operation's order or taking the next one.
 */
package video.pose.app.album.threads

import video.pose.app.speech.SpeechPrincipal

internal suspend fun postCommentAction(
    sourcePrincipal: SpeechPrincipal?,
    principal: SpeechPrincipal,
    comments: RoomVideoComments,
    ns: String,
    draft: CommentDraft,
    ext: String,
    existing: VideoThreadOpRow?,
) {
    if (sourcePrincipal != principal || comments.currentPrincipal() != principal) {
        throw PrincipalChanged()
    }
    comments.dao.putOp(
        comments.opRow(
            ns,
            draft,
            ThreadOpType.MARK_META,
            ThreadOpStatus.PENDING,
            comments.metaBody(draft, ext),
            existing?.localOrder ?: (comments.dao.maxOrder(ns) + 1),
        ),
    )
    // A separate draft operation is removed only after its replacement is stored.
    if (existing != null && existing.type == "DRAFT" && existing.operationId != draft.operationId) {
        comments.dao.deleteOp(ns, existing.operationId)
    }
}
