/*
 * Serializable payload carrying the camera's id, public key, nonce and name; platform falls back
 * to "android" when it is absent from decoded input.
 */
package video.pose.core.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PairAcceptPayload(
  val cameraDeviceId: String,
  val cameraPublicKey: String,
  val cameraNonce: String,
  val cameraName: String,
  val platform: String = "android",
)
