package video.pose.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import video.pose.app.chat.ChatGraph
import video.pose.app.chat.ChatGroupState

/**
 * First EntryView with a capture attached.
 */
internal suspend fun AppGraph.firstCapturedEntry(): AppGraph.EntryView =
    view.first { it.captureAttached }

/**
 * First value of the flow that is true.
 */
internal suspend fun Flow<Boolean>.firstTrue(): Boolean =
    first { it }

/**
 * First group state of [chat]'s sync once one is set.
 */
internal suspend fun firstGroupState(chat: ChatGraph): ChatGroupState? =
    chat.sync.groupState.first { it != null }
