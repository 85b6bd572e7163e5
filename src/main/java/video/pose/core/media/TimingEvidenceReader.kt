package video.pose.core.media

/**
 * Read-only timing lookups.
 */
public interface TimingEvidenceReader {
    /** The timing row for one asset, or `null` if it has not been recorded. */
    public suspend fun timingOf(assetId: String): PartTiming?

    /** The whole-stream timing disposition, or `null` if the stream is unknown or still being written. */
    public suspend fun streamTimingDispositionOf(streamId: String): StreamTimingDisposition?
}
