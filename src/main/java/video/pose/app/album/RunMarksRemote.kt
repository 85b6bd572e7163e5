package video.pose.app.album

import video.pose.app.speech.SpeechPrincipal

/** 端上与服务端交换运行标记的接口 */
interface RunMarksRemote {
    /** 拉回 seq > [after] 的标记页 */
    suspend fun pull(after: Long): RunMarksPage

    /** 带 principal 的拉取，默认忽略 principal */
    suspend fun pull(after: Long, principal: SpeechPrincipal): RunMarksPage? = pull(after)

    /** 把本地标记整批推给服务端 */
    suspend fun push(ops: List<RunMarkOp>): List<RunMarkResult>

    /** 带 principal 的推送，默认忽略 principal；返回 null 表示结果未知 */
    suspend fun push(ops: List<RunMarkOp>, principal: SpeechPrincipal): List<RunMarkResult>? = push(ops)

    /**
     * 推送单条标记：拿到结果 → [GuardedPush.Answered]，结果为 null → [GuardedPush.Unknown]
     */
    suspend fun pushGuarded(op: RunMarkOp, principal: SpeechPrincipal): GuardedPush {
        // Goes through the principal overload, so an override there decides the result; its
        // default forwards to push(ops), which cannot return null.
        val list = push(listOf(op), principal)
        // An empty list still counts as Answered; only null becomes Unknown.
        return if (list != null) GuardedPush.Answered(list) else GuardedPush.Unknown
    }
}
