package video.pose.app.ui.talk

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable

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
