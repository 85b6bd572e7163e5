/*
 * Identifies a replicated object by writing device, kind and id, none of which may be blank.
 */
package video.pose.core.replication

import kotlinx.serialization.Serializable

@Serializable
data class StateObjectKey(
    val writerDeviceId: String,
    val kind: String,
    val objectId: String,
) {
    init {
        require(writerDeviceId.isNotBlank() && kind.isNotBlank() && objectId.isNotBlank())
    }
}
