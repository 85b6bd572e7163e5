/*
 * Serializable call grant carrying join data under two field sets, roomId with userSig or channel
 * with rtcToken; every field has a default, so missing JSON keys still decode, and the getters
 * merge both sets.
 */
package video.pose.app.calls

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** RTC grant; [toString] leaves the credentials out. */
@Serializable
data class RtcGrant(
    val provider: String = "trtc",
    val appId: JsonElement? = null,
    val roomId: String = "",
    val userId: String = "",
    val userSig: String = "",
    val privateMapKey: String = "",
    val channel: String = "",
    val uid: JsonElement? = null,
    val rtcToken: String = "",
    val expiresAt: Long = 0,
    val connectionGeneration: Int = 0
) {
    /**
     * True when either credential is present; an empty string counts as absent.
     */
    val hasCredential get() = userSig.isNotEmpty() || rtcToken.isNotEmpty()
    /**
     * Falls back to channel only when roomId is empty, so roomId "" and channel "a" gives "a".
     */
    val room get() = roomId.ifEmpty { channel }
    /**
     * Room, user ids and expiry are left out as well.
     */
    override fun toString() =
        "RtcGrant(provider=$provider, generation=$connectionGeneration)"
}
