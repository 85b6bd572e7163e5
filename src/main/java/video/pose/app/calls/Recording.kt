/*
 * Serializable recording snapshot where every field has a default, so missing keys decode as
 * disabled, OFF and revision zero.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable

@Serializable
data class Recording(
    val desiredEnabled: Boolean = false,
    val state: String = RecState.OFF,
    val revision: Long = 0,
    val spanId: String? = null,
    val statusReason: String? = null,
)
