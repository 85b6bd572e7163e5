/*
 * Serializable frame settings: a rotation, plus a crop that defaults to null.
 */
package video.pose.app.backup

import kotlinx.serialization.Serializable

@Serializable
data class FrameContent(
    val rotation: Int,
    val crop: CropContent? = null,
)
