package video.pose.app.ui.summary

import video.pose.app.summary.ChatTurn

/** One row of the chat thread: a turn, or one of the fixed non-turn rows. */
internal sealed interface ThreadRow {
    val key: String

    data class Turn(
        val turn: ChatTurn,
        val last: Boolean,
        val current: Boolean,
    ) : ThreadRow {
        /**
         * The "t:" prefix keeps a turn key from colliding with the fixed row keys.
         */
        override val key = "t:${turn.id}"
    }

    data object More : ThreadRow { override val key = "more" }
    data object Stage : ThreadRow { override val key = "stage" }
    data object Scope : ThreadRow { override val key = "scope" }
}
