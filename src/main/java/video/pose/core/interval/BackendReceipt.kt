/*
 * Serializable receipt recording versioned backend content and when it arrived.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

@Serializable
data class BackendReceipt(
  val version: Long,
  val content: String,
  val receivedAt: Long,
) {
  /**
   * Throws IllegalArgumentException when version is below 1 or content is empty, including during
   * deserialization.
   */
  init { require(version >= 1 && content.isNotEmpty()) }
}
