package video.pose.app.album

/** The coordinator's per-report ack: structured rather than a bare boolean,
 *  so a throttled report stays distinguishable from other rejections.
 *  `reportSeq` echoes the report's sequence number when present. */
data class ReportAck(
    val admitted: Boolean,
    val reason: String?,
    val retryAfterMs: Long?,
    val reportSeq: Long? = null,
) {
    /**
     * Only a rejection whose reason is exactly "throttled" counts. An admitted ack is never
     * throttled.
     */
    val throttled: Boolean get() = !admitted && reason == "throttled"
}
