package video.pose.app.calls

import kotlinx.serialization.Serializable

/**
 * The ring context of an incoming call: ring id, expiry, the effective
 * ring mode and the caller.
 */
@Serializable
data class RingInfo(
    val ringId: String = "",
    val expiresAt: Long = 0,
    val effectiveMode: String = "ring",
    val caller: Caller = Caller(),
) {
    /**
     * Defaults let a payload without a caller decode to an empty id and name.
     */
    @Serializable
    data class Caller(val accountId: String = "", val displayName: String = "")
}
