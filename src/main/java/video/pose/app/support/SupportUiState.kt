package video.pose.app.support

/**
 * The screen's state.
 */
data class SupportUiState(
        val loading: Boolean = false,
        val loaded: Boolean = false,
        val enabled: Boolean = true,
        val signedIn: Boolean = false,
        val hasEmail: Boolean = false,
        val offline: Boolean = false,
        val turns: List<SupportTurnUi> = emptyList(),
        /* Cursor for older history, or null when there is none. */
        val next: String? = null,
        val loadingMore: Boolean = false,
        val streaming: StreamUi? = null,
        val sheet: EscalateUi? = null,
        val draft: String = "",
)
