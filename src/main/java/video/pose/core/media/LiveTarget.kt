package video.pose.core.media

/**
 * A secret-bearing live target. Keep this out of UI, logs, backups, and
 * diagnostics; [toString] leaves out [url].
 */
data class LiveTarget(
    val protocol: LiveProtocol,
    val url: String,
    val expiresAtEpochMs: Long,
    val streamName: String,
) {
    init {
        require(LiveStreamNames.isValid(streamName)) { "invalid live stream name" }
        require(expiresAtEpochMs > 0) { "invalid target expiry" }
    }

    /**
     * Written by hand so the generated data-class string never includes url; keep secrets out when
     * adding fields.
     */
    override fun toString(): String = "LiveTarget(" +
        "protocol=$protocol, streamName=$streamName, expiresAtEpochMs=$expiresAtEpochMs)"
}
