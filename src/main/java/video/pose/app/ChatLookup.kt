/*
 * Suspends until the graph's chat flow emits a non-null value, then returns it.
 */
package video.pose.app

import kotlinx.coroutines.flow.first
import video.pose.app.chat.ChatGraph

class ChatLookup(private val graph: AppGraph) {
    suspend fun run(): ChatGraph? =
        graph._chat.first { it != null }
}
