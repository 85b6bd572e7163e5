/*
 * On each emitted set, replays memberships under the sync's gate lock and pokes the sync when the
 * replay returns true.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

private class MembershipCollector(private val sync: ClipMetadataSync) : FlowCollector<HashSet<Pair<String, Long>>> {
    override suspend fun emit(value: HashSet<Pair<String, Long>>) {
                // The emitted set itself is unused, and poke runs only after the lock is released.
                if (sync.gate.withLock { sync.replayMemberships() }) sync.poke()
            }
}
