package video.pose.app.calls

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * The server's snapshot of a call: its state, roster, recording, captions and limits.
 *
 * Every number in it is Long, never Int: epoch milliseconds do not fit in an Int.
 */
@Serializable
data class CallSnapshot(
    val callId: String = "",
    /** The group this call belongs to. */
    val group: String = "",
    /** The call's generation in that group. */
    val generation: Long = 0,
    /** The provider this call is hosted on; `"trtc"` by default. */
    val provider: String = "trtc",
    val state: String = "ended",
    val revision: Long = 0,
    val initialMode: String = "voice",
    val createdAt: Long = 0,
    val createdBy: String = "",

    val firstMediaAt: Long? = null,

    val ringExpiresAt: Long = 0,
    val ringSuppressed: Boolean = false,

    val endedAt: Long? = null,
    val endReason: String? = null,

    val emptyDeadlineAt: Long? = null,
    val aloneWarnAt: Long? = null,

    val participants: List<Participant> = emptyList(),
    val recording: Recording = Recording(),
    val captions: CaptionsInfo = CaptionsInfo(),
    /** The server's limits for this call. */
    val limits: Map<String, JsonElement> = emptyMap(),
    /** The one shared screen, or null. */
    val screen: ScreenSlot? = null,
    val screenRevision: Long = 0,
    /** The watch-together room riding this call, or null. */
    val watchRoom: WatchRoomRef? = null,
    val serverTime: Long = 0,
) {
    /** Whether the call has not ended. */
    val live: Boolean get() = state != "ended"

    /** The people actually on the call — connected or reconnecting. */
    val inCall: List<Participant> get() = participants.filter { it.state == "connected" || it.state == "reconnecting" }

    /**
     * The participant whose accountId matches, or null when none does, including on an empty
     * roster. It searches the whole roster rather than [inCall], so it can return a participant
     * whose state is neither connected nor reconnecting; check its state before treating that
     * account as on the call. If the account appears more than once, the first entry in list order
     * wins.
     */
    fun me(accountId: String): Participant? = participants.firstOrNull { it.accountId == accountId }

    /** The server's numeric limit [name], or [default] when it is missing or not a number. */
    fun limit(name: String, default: Long): Long =
        (limits[name] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toLongOrNull() ?: default

    /** Captions are offered only when the server's limit says so. */
    val captionsOffered: Boolean get() = limit("CALL_CAPTIONS", 0) == 1L

    /** Whether accurate captions are offered. */
    val captionsAccurate: Boolean get() = captionsOffered && limit("CALL_CAPTIONS_ACCURATE", 0) == 1L

    /** The RTC room's area code from the server's limits, or null when missing or blank. */
    val rtcArea: String? get() = (limits["rtcArea"] as? JsonPrimitive)
        ?.takeIf { it.isString }?.content?.ifBlank { null }

    /** Whether this server allows video calls. A missing limit reads as disabled. */
    val videoEnabled: Boolean get() = limit("CALL_VIDEO", 0) != 0L

    /** Whether this server allows screen sharing. A missing limit reads as disabled. */
    val screenEnabled: Boolean get() = limit("CALL_SCREEN", 0) != 0L
}
