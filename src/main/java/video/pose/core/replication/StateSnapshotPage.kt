package video.pose.core.replication

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class StateSnapshotPage(
    val objects: List<StateObject>,
    val nextCursor: String?,
    // Not serialized; a decoded page always has a null tag.
    @Transient val tag: String? = null,
    // Not serialized. When set, the page carries no objects and no next cursor.
    @Transient val notModified: Boolean = false,
) {
    /**
     * Decoding runs this too: more than 128 objects, or a not-modified page with content, throws.
     */
    init {
        require(objects.size <= 128)
        require(!notModified || (objects.isEmpty() && nextCursor == null))
    }
}
