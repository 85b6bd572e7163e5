/*
 * Serializable carrier for a camera receipt signature, kept as Base64 text.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

@Serializable
data class CameraReceiptProof(val signatureBase64: String)
