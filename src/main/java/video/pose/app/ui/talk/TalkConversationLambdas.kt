/*
 * One-line helpers that assign straight into ConversationUiState fields or Compose MutableState
 * holders.
 */
package video.pose.app.ui.talk

import androidx.compose.runtime.MutableState

// The conversation screen's state reads and writes that its handler classes call.

internal fun conversationSelected(state: ConversationUiState): Set<String> = state.selected

internal fun setConversationSelected(state: ConversationUiState, selected: Set<String>) { state.selected = selected }

internal fun setConversationMenuFor(state: ConversationUiState, id: String) { state.menuFor = id }

/**
 * A null index is stored as is; the write recomposes Compose readers of viewing.
 */
internal fun setViewingPicture(viewing: MutableState<Int?>, index: Int?) { viewing.value = index }

/**
 * The reaction parameter is non-null, so this setter cannot reset reactionWho to null.
 */
internal fun setReactionWho(reactionWho: MutableState<TalkReaction?>, reaction: TalkReaction) { reactionWho.value = reaction }
