package video.pose.app

import androidx.room.InvalidationTracker

import kotlinx.coroutines.channels.Channel

/**
 * Wake-only Room invalidation bridge; the callback only signals the channel.
 */
internal class ChatGroupFencesObserver(
    private val changed: Channel<Unit>,
    otherTables: Array<String>,
) : InvalidationTracker.Observer(
    "chat_group_fences_v1",
    *otherTables,
) {
    /**
     * trySend never suspends, and a failed send is ignored because the signal carries no data.
     */
    override fun onInvalidated(tables: Set<String>) {
        changed.trySend(Unit)
    }
}
