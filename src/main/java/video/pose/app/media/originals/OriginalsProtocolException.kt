package video.pose.app.media.originals

/**
 * A stored record from another production protocol.
 */
class OriginalsProtocolException(
    val found: String,
) : OriginalsRecordException("originals namespace record: production protocol $found, not recording-intervals-v4")
