/*
 * Request to open a shared comparison from a chat message with its checked context. It is always
 * read-only and always starts paused.
 */
package video.pose.app.chat

import video.pose.app.chat.state.AccountChannelScope

internal class TalkComparisonOpenRequest(
    val requestId: String,
    val messageId: String,
    val sourceChannelScope: AccountChannelScope,
    val payload: FrozenTalkComparison,
    internal val context: TalkComparisonContext,
) {
    val readOnly: Boolean get() = true
    val startPaused: Boolean get() = true
}
