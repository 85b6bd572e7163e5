/*
 * Models three recovery outcomes for a recording source; only Current carries a usable
 * RecordingOutputSource.
 */
package video.pose.app.album.recording

public sealed interface RecordingSourceRecovery {
    public data class Current(val source: RecordingOutputSource) : RecordingSourceRecovery
    public data object Malformed : RecordingSourceRecovery
    /**
     * Keeps the observed producer string.
     */
    public data class Unsupported(val observedProducer: String) : RecordingSourceRecovery
}
