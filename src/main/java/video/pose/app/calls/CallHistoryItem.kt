package video.pose.app.calls

import kotlinx.serialization.Serializable

/**
 * Типизированный входной DTO для истории звонков.
 */
@Serializable
data class CallHistoryItem(
    val callId: String = "",
    val initialMode: String = "voice",
    val createdAt: Long = 0L,
    val createdBy: String = "",
    val endedAt: Long? = null,
    val endReason: String? = null,
    val participants: List<HistoryParticipant> = emptyList(),
    val spans: List<HistorySpan> = emptyList(),
    val toggles: List<HistoryToggle> = emptyList(),
    val missedByMe: Boolean = false,
    /** Квитанция записи звонка. null = не записывалось. */
    val recording: HistoryRecording? = null,
)
