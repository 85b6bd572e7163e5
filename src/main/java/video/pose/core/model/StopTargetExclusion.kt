/*
 * Serializable value holding two Long fields, leftAt and runCreatedAt, with equality by value.
 */
package video.pose.core.model

import kotlinx.serialization.Serializable

@Serializable
data class StopTargetExclusion(
    val leftAt: Long,
    val runCreatedAt: Long
)
