package video.pose.app.ui.talk

import androidx.compose.runtime.MutableState

// The conversation screen's state reads and writes that its handler classes call.

internal fun talkConversationLambda66(state: ConversationUiState): Set<String> = state.selected

internal fun talkConversationLambda67(state: ConversationUiState, selected: Set<String>) { state.selected = selected }

internal fun talkConversationLambda55(state: ConversationUiState, id: String) { state.menuFor = id }

internal fun talkConversationLambda45(viewing: MutableState<Int?>, index: Int?) { viewing.value = index }

internal fun talkConversationLambda75(reactionWho: MutableState<TalkReaction?>, reaction: TalkReaction) { reactionWho.value = reaction }
