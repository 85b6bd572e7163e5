package video.pose.app.summary

/** State of the summary chat sheet. */
data class ChatState(
    val group: String? = null,
    val open: Boolean = false,
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val offline: Boolean = false,
    val enabled: Boolean = true,
    val turns: List<ChatTurn> = emptyList(),
    val next: String? = null,
    val loadingMore: Boolean = false,
    val streaming: Boolean = false,
    val stages: List<ChatStage> = emptyList(),
    val draft: String = "",
    val scroll: Pair<Int, Int>? = null,
    val toast: ChatToast? = null,
    val conflictBy: String? = null,
    val refusal: String? = null,
    val skipped: List<ChatUndo.SkippedDay> = emptyList(),
    val aliases: List<ChatAlias> = emptyList(),
    val history: SummaryHistory? = null,
    val undo: SummaryUndo? = null,
    val returnToChat: Boolean = false,
    val escalate: Boolean = false
)
