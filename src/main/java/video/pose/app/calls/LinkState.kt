/*
 * Serializable link state in which every field has a default.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

@Serializable
data class LinkState(
    val enabled: Boolean = false,
    val version: Long = 0,
    val url: String? = null,
) {
    /**
     * Leaves the url out of the text form.
     */
    override fun toString() = "LinkState(enabled=$enabled, version=$version)"
}
