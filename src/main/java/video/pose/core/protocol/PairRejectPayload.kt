/*
 * Serializable payload holding only a reason string for a rejected pairing.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PairRejectPayload(
  val reason: String,
)
