/*
 * Serializable snapshot of a live stream's delivery status whose init block rejects any invalid
 * name, rendition list or callback time.
 */
package video.pose.core.media

import kotlinx.serialization.Serializable

@Serializable
data class LiveDeliveryState(
    val streamName: String,
    val cssOnline: Boolean,
    val playAvailable: Boolean,
    val renditions: List<String>,
    val recordingReady: Boolean,
    val lastCallbackAt: Long?,
) {
    init {
        require(LiveStreamNames.isValid(streamName)) { "invalid live stream name" }
        require(renditions.size <= MAX_RENDITIONS && renditions.all(LiveRenditions::isValidName)) { "invalid renditions" }
        // Passes only when the list is already ascending with no duplicates, so ["b", "a"] or
        // ["a", "a"] fails.
        require(renditions == renditions.sorted().distinct()) { "renditions not sorted and distinct" }
        // Null is allowed, but zero and negative values are rejected.
        require(lastCallbackAt == null || lastCallbackAt > 0) { "invalid lastCallbackAt" }
    }

    companion object {
        const val MAX_RENDITIONS = 8
    }
}
