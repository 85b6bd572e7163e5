/*
 * Serializable record of a selected flag and the time that flag changed.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SelectionMark(
    val selected: Boolean,
    val changedAt: Long,
)
