package video.pose.core.protocol

import kotlinx.serialization.Serializable

/** Pairing request sent by the rider. */
@Serializable
data class PairRequestPayload(
    val riderDeviceId: String,
    val riderPublicKey: String,
    val riderNonce: String,
    val riderName: String,
    val supportedVersions: List<Int> = listOf(1),
    val platform: String = "android",
)
