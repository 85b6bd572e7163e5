/*
 * Serializable record holding one category node's id and name.
 */
package video.pose.app.backup

import kotlinx.serialization.Serializable

@Serializable
data class CategoryNodeContent(
    val id: String,
    val name: String,
)
