package video.pose.core.util

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * Receives the next value from this channel, or returns `null` if no value
 * arrives within [timeoutMs] milliseconds.
 */
suspend fun <E : Any> ReceiveChannel<E>.receiveOrNullWithin(timeoutMs: Long): E? =
    select<E?> {
        // A closed channel makes onReceive throw rather than return null; only the timeout yields
        // null.
        onReceive { it }
        onTimeout(timeoutMs) { null }
    }
