package video.pose.core.pairing

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import video.pose.core.util.fromBase64Url
import video.pose.core.util.toBase64Url

@Serializable
data class PairingQr(
    val v: Int = 1,
    val kind: String = "pose.video-pair",
    val cameraId: String,          // backward-compatible wire name for either displayer
    val cameraPubKey: String,      // backward-compatible wire name for either displayer
    val label: String,
    val secret: String,
    val issuedAt: Long,
    val supportedVersions: List<Int> = listOf(1),
    val role: String = "CAMERA",
) {
    val displayerId: String get() = cameraId
    val displayerPubKey: String get() = cameraPubKey
    val isRiderQr: Boolean get() = role == "RIDER"

    /** Encodes this QR as a posevideo://pair URI carrying base64url JSON. */
    fun toUri(): String {
        // The default Json leaves out fields still at their defaults (v, kind, supportedVersions,
        // role), and parse fills them back in.
        val d = toBase64Url(Json.encodeToString(serializer(), this).encodeToByteArray())
        return "posevideo://pair?d=$d"
    }

    companion object {
        /** Lifetime of a pairing QR in milliseconds. */
        const val TTL_MS = 5 * 60_000L

        /** Parses a pairing QR URI; returns null if it is not a pose pairing QR. */
        fun parse(uri: String): PairingQr? {
            // A URI without "d=" yields an empty string and null. The payload stops at the next
            // '&'.
            val d = uri.substringAfter("d=", "").substringBefore('&').ifEmpty { return null }
            return runCatching {
                // Bad base64, bad JSON or a missing required field gives null instead of throwing.
                // Unknown keys are skipped.
                Json { ignoreUnknownKeys = true }
                    .decodeFromString(serializer(), fromBase64Url(d).decodeToString())
            }.getOrNull()?.takeIf { it.kind == "pose.video-pair" }
        }

    }
}
