package video.pose.app.chat

import video.pose.app.album.threads.VideoThreadEvent
import video.pose.app.calls.CaptionsFeed

/** A page of device-wide feed events + the new cursor. */
data class ChatFeedPage(
    val group: String?,
    val generation: Long?,
    val events: List<ChatFeedEvent>,
    val upTo: Long,
    val more: Boolean,
    /** Read markers observed this round. */
    val marks: Boolean = false,
    val through: Long? = null,
    /** A library envelope arrived this round. */
    val library: Boolean = false,
    /** Real-time translation settings observed this round. */
    val translations: Boolean = false,
    val prefs: Boolean = false,
    /** Call lifecycle observed this round. */
    val calls: Boolean = false,
    val runs: Boolean = false,
    /** Latest presence per group; null when none landed this round. */
    val presence: Map<String, Long?>? = null,
    val signals: List<ChatSignal> = emptyList(),
    /** Null = no caption deliveries. */
    val captions: CaptionsFeed? = null,
    /** Video thread observations from this round. */
    val videoThreads: List<VideoThreadEvent> = emptyList(),
    val videoThreadRead: Boolean = false,
    val videoThreadsMalformed: Boolean = false,
)
