package video.pose.core.model

import kotlinx.serialization.Serializable
import video.pose.core.protocol.DeviceRole
import video.pose.core.store.DeviceIdentity
import video.pose.core.util.toBase64

/**
 * A stored binding for one peer device.
 */
@Serializable
data class Pairing(
    val peerDeviceId: String,
    val peerRole: DeviceRole,
    val peerPublicKeySpki: String,
    val peerName: String,
    val ltk: String,
    val createdAt: Long,
    val lastSeenAt: Long? = null,
    /**
     * Peer platform. When the field is absent it falls back to PLATFORM_ANDROID.
     */
    val peerPlatform: String = PLATFORM_ANDROID,
) {
    /**
     * self() always records the role as CAMERA and leaves lastSeenAt null, and stores ltk as a
     * Base64 string.
     */
    companion object {
        /**
         * This is also peerPlatform's default, so a stored pairing without that field decodes as
         * Android.
         */
        const val PLATFORM_ANDROID = "android"
        /**
         * peerPlatform is a plain String, so values other than these two are not rejected.
         */
        const val PLATFORM_IOS = "ios"

        /** This device's identity as a Pairing, with the given [ltk]. */
        fun self(identity: DeviceIdentity, ltk: ByteArray, createdAt: Long, platform: String = PLATFORM_ANDROID) =
            Pairing(
                peerDeviceId = identity.deviceId,
                peerRole = DeviceRole.CAMERA,
                peerPublicKeySpki = identity.publicKeySpki,
                peerName = identity.name,
                ltk = ltk.toBase64(),
                createdAt = createdAt,
                peerPlatform = platform,
            )
    }
}
