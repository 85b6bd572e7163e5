package video.pose.core.interval

import kotlinx.serialization.Serializable
import video.pose.core.crypto.Crypto
import video.pose.core.util.toHex

/**
 * Probe carrying a random hex nonce together with the current camera identity
 * and boot id.
 */
@Serializable
data class TimeProbe(
    val nonce: String,
    val cameraId: String,
    val cameraBootId: String,
) : RtmV2Message {
    init {
        require(NONCE_PATTERN.matches(nonce)) { "invalid nonce" }
        // Camera ids are checked only as bounded text, not against the V2Ids id pattern.
        require(V2Ids.isValidText(cameraId) && V2Ids.isValidText(cameraBootId))
    }

    companion object {
        private val NONCE_PATTERN = Regex("^[0-9a-f]{32}$")

        /**
         * 16 random bytes encode to 32 hex characters, the length NONCE_PATTERN demands.
         */
        fun newNonce(): String = Crypto.randomBytes(16).toHex()
    }
}
