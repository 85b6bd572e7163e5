package video.pose.app.ui.talk

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import video.pose.app.chat.ChatEnvelope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Transient per-conversation UI state. The draft, search and scroll-anchor
 * fields are saved and restored by [rememberConversationUiState].
 */
class ConversationUiState(
    val listState: LazyListState,
) {
    /**
     * Only draft, lastConsumedToken, searching, query, didInitialScroll and dividerAnchorId are
     * saved; every other field returns to its default after recreation.
     */
    var draft: String by mutableStateOf("")

    /** The @mention chips over [draft] (a [MentionDraft]), and the start of the chip a first delete selected. */
    var mentions by mutableStateOf<List<MentionChip>>(emptyList())
    var mentionSelected by mutableStateOf<Int?>(null)
    var lastConsumedToken by mutableStateOf(0L)
    var selecting by mutableStateOf(false)
    var selected by mutableStateOf<Set<String>>(emptySet())
    var didInitialScroll by mutableStateOf(false)

    /** Id of the message the unread divider is anchored to, or null. */
    var dividerAnchorId by mutableStateOf<String?>(null)
    var attachOpen by mutableStateOf(false)
    var menuFor by mutableStateOf<String?>(null)
    var forwardFor by mutableStateOf<String?>(null)
    var searching by mutableStateOf(false)
    var query by mutableStateOf("")
    var membersOpen by mutableStateOf(false)

    /** Message being quoted, or null; [quoteGroup] is the group it was quoted in. */
    var quote by mutableStateOf<ChatEnvelope.Quote?>(null)
    var quoteGroup by mutableStateOf<String?>(null)

/** Enter quote(reply) mode against this group context. */
    fun startQuote(next: ChatEnvelope.Quote, group: String?) {
        // Both fields are set together so quoteGroup names the group of this quote.
        quote = next
        quoteGroup = group
    }

    /** Puts [next] in the composer, its text with its chips. */
    fun setDraft(next: MentionDraft) {
        draft = next.text
        mentions = next.chips
        mentionSelected = null
    }

    /** Leave selection mode and drop any rows picked in it. */
    fun endSelection() {
        selecting = false
        // Cleared here so rows picked earlier are not still selected when selection mode is
        // entered again.
        selected = emptySet()
    }
}

@Composable
fun rememberConversationUiState(): ConversationUiState {
    val listState = rememberLazyListState()
    // Keyed on listState because restore builds the new state around this same list state.
    val saver = remember(listState) {
        listSaver<ConversationUiState, Any?>(
            save = {
                listOf(
                    it.draft,
                    it.lastConsumedToken,
                    it.searching,
                    it.query,
                    it.didInitialScroll,
                    it.dividerAnchorId,
                )
            },
            restore = { v ->
                ConversationUiState(listState).also { state ->
                    state.draft = v[0] as String
                    // Restore reads by position, so these indices must match the save list's
                    // order; a new field must be appended to both.
                    state.lastConsumedToken = v[1] as Long
                    state.searching = v[2] as Boolean
                    state.query = v[3] as String
                    state.didInitialScroll = v[4] as Boolean
                    state.dividerAnchorId = v[5] as String?
                }
            },
        )
    }
    // The initializer runs only when nothing was saved; otherwise the saver's restore builds the
    // state.
    return rememberSaveable(listState, saver = saver) { ConversationUiState(listState) }
}
