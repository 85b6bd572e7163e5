package video.pose.app

import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.chat.ChatGraph

/**
 * Adapter from [ChatGraph] to [AppGraph.ExitTalkSeal].
 */
internal class ExitTalkSealAdapter(
    private val chat: ChatGraph,
) : AppGraph.ExitTalkSeal {
    /**
     * The returned token is what awaitSettled and end must be given for this seal.
     */
    override suspend fun begin(): Long = chat.beginExitSeal()

    // A timeout counts as not settled.
    override suspend fun awaitSettled(token: Long, timeoutMs: Long): Boolean =
        withTimeoutOrNull(timeoutMs) { chat.awaitExitSealed(token) } == true

    /**
     * Passes the token through unchanged.
     */
    override fun end(token: Long) = chat.endExitSeal(token)
}
