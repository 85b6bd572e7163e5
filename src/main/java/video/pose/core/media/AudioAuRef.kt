/*
 * Refers to an access unit by codec epoch and ordinal; equality compares both.
 */
package video.pose.core.media

data class AudioAuRef(
    val codecEpoch: String,
    val ordinal: Long,
)
