/*
 * Serializable record pairing a camera with a session; leftAt and selectionChangedAt default to
 * null, while selectedForManualStart defaults to true.
 */
package video.pose.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SessionCamera(
    val sessionId: String,
    val cameraId: String,
    val label: String,
    val addedAt: Long,
    val selectedForManualStart: Boolean = true,
    val leftAt: Long? = null,
    val selectionChangedAt: Long? = null,
)
