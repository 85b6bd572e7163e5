package video.pose.core.cloud

/** Storage of stream vetoes and their acknowledgement state. */
public interface StreamTimingVetoStore {
    public suspend fun unacknowledged(afterStreamId: String, limit: Int): List<StreamTimingVeto>
    /**
     * The engine calls this only after the backend accepts that veto.
     */
    public suspend fun markAcknowledged(streamId: String, atEpochMs: Long)
    public suspend fun acknowledgedCount(): Long
}
