@file:JvmName("TransferPolicyKt")

package video.pose.app.media.originals

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

internal fun reduceConditions(
    snapshot: () -> TransferConditions,
    register: (send: (ConditionEvent) -> Unit) -> AutoCloseable,
): Flow<TransferConditions> = channelFlow {
    // An unconflated inbox decouples the synchronous register callbacks (connectivity / plug
    // receivers) from collection, so a registration burst can't block a Binder / main-loop thread.
    val inbox: Channel<ConditionEvent> = Channel(Channel.UNLIMITED)
    // Registration happens before the snapshot is taken, so a change that arrives while the
    // snapshot is being read is queued and applied afterwards.
    val resource = register { inbox.trySend(it) }  // trySend on UNLIMITED never drops
    try {
        var state = snapshot()
        // Initial coherent read — emit immediately.
        send(state)
        for (event in inbox) {
            val next = event.applyTo(state)
            // Events that leave the state equal to the last emitted value are dropped, so
            // collectors see only real changes.
            if (next != state) {
                state = next
                send(state)
            }
        }
    } finally {
        // Release the registrations; a failing close must not mask the flow's own outcome.
        runCatching { resource.close() }
        inbox.close()
    }
}
