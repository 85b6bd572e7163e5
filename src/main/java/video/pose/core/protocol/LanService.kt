/*
 * Serializable name and port of a LAN service; host may be null.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LanService(
    val name: String,
    val port: Int,
    val host: String? = null
)
