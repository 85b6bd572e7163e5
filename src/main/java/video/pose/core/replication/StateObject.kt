package video.pose.core.replication

import kotlinx.serialization.Serializable

@Serializable
data class StateObject(
    val key: StateObjectKey,
    val version: Long,
    val content: String,
) {
    init {
        // Zero or negative versions throw here, so every version is at least 1.
        require(version > 0)
        // Content is limited to 64 KiB once UTF-8 encoded.
        require(content.encodeToByteArray().size <= 65536) {
            "state object exceeds small-object limit"
        }
    }
}
