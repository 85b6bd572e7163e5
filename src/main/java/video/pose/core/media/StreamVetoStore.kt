package video.pose.core.media

/** Every stream veto that was raised and not yet acknowledged, ordered by stream key. */
public interface StreamVetoStore {
    /** Up to [limit] unacknowledged vetoes whose stream id comes after [afterStreamId]. */
    public suspend fun unacknowledgedStreamVetoes(afterStreamId: String = "", limit: Int = 64): List<PendingStreamVeto>

    /** Marks the veto for [streamId] as acknowledged. */
    public suspend fun acknowledgeStreamVeto(streamId: String, acknowledgedAtEpochMs: Long)
}
