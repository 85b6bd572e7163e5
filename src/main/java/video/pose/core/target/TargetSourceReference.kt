/*
 * A serializable reference to a session on an owner device, pointing either at one run or at an
 * explicit preview; construction rejects any other combination with IllegalArgumentException.
 */
package video.pose.core.target

import kotlinx.serialization.Serializable

@Serializable
public data class TargetSourceReference(
    val ownerDeviceId: String,
    val sessionId: String,
    val runId: String? = null,
    val selection: TargetSelection? = null,
    val preview: Boolean = false,
) {
    init {
        require(ownerDeviceId.isNotBlank() && sessionId.isNotBlank()) {
            "a source reference names its owner and session"
        }
        // Valid pairs are a runId with preview false, or no runId with preview true; the other two
        // pairs throw.
        require((runId == null) == preview) {
            "a run reference names its run; an explicit preview carries none"
        }
    }

    /**
     * A preview, a null selection, or a selection without effective filtering all give false.
     */
    public val filteredOnly: Boolean
        get() = !preview && selection?.effectiveFiltering == true
}
