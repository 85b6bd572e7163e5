package video.pose.core.media

/**
 * Read-only timing lookups.
 */
public interface TimingEvidenceReader {
    /** The timing row for one asset, or `null` if it has not been recorded. */
    public suspend fun timingOf(assetId: String): PartTiming?

    /** The whole-stream timing disposition. */
    public suspend fun streamTimingDispositionOf(streamId: String): StreamTimingDisposition
}
