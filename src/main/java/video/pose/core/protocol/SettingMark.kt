/*
 * Serializable pair of a setting's string value and the Long time it changed.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SettingMark(
    val value: String,
    val changedAt: Long,
)
