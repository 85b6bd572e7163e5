package video.pose.app.album

/** 受保护推送的结果。 */
sealed interface GuardedPush {
    /** 未写入。 */
    data object NotWritten : GuardedPush

    /** 写入状态未知。 */
    data object Unknown : GuardedPush

    /** 已应答：附带各项结果。 */
    data class Answered(val results: List<RunMarkResult>) : GuardedPush
}
