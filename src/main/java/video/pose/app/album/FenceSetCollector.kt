/*
 * Turns each list of fence rows into a set of group id and generation pairs, skipping rows whose
 * role is null.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.chat.ChatGroupFenceRow

internal class FenceSetCollector(private val downstream: FlowCollector<HashSet<Pair<String, Long>>>) : FlowCollector<List<ChatGroupFenceRow>> {
    override suspend fun emit(value: List<ChatGroupFenceRow>) {
                // Duplicate pairs collapse into one set entry, and an empty list emits an empty
                // set.
                downstream.emit(HashSet(value.filter { it.role != null }.map { it.groupId to it.generation }))
            }
}
