package video.pose.app.album.recording

import kotlinx.serialization.Serializable

/**
 * A permit from another producer version never matches, even when the source digest is identical.
 */
@Serializable
public data class RecordingSourcePermit(val outputId: String, val sourceDigest: String, val holdId: String, val producerVersion: String) {
    // True when the permit belongs to this output and source, and the hold id has the expected format.
    public fun matches(id: String, source: RecordingOutputSource): Boolean =
        outputId == id && sourceDigest == source.digest() && producerVersion == source.producerVersion && Regex("rsh_[0-9a-f]{32}").matches(holdId)
}
