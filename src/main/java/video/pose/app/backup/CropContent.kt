/*
 * Serializable crop record of four integers for left, top, width and height.
 */
package video.pose.app.backup

import kotlinx.serialization.Serializable

@Serializable
data class CropContent(
    val leftK: Int,
    val topK: Int,
    val widthK: Int,
    val heightK: Int,
)
