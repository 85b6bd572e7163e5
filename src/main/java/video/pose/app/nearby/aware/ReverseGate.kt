package video.pose.app.nearby.aware

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * The inbound half of a connection race: which peers we expect a connection
 * from, and what they delivered. A wait is registered by [expect] before the race,
 * and a stream the listener receives is handed in by [offer].
 *
 * It knows nothing about sockets: the stream type is a parameter and closing is
 * injected.
 *
 * @param close how to tear down a stream nobody is waiting for: an offer nobody
 *        takes, and a stream that arrived for an attempt that has since ended.
 */
class ReverseGate<S>(private val close: (S) -> Unit) {

    // Pending waits, keyed by peer id.
    private val waiting = ConcurrentHashMap<String, Waiting<S>>()

    /**
     * Registers that a connection from [peerId] is expected. A wait already
     * registered for the same peer is replaced and settled.
     *
     * [address] is read on every offer rather than once here, because it can
     * change while we wait.
     */
    fun expect(peerId: String, address: () -> String?): Deferred<S> {
        val arrived = CompletableDeferred<S>()
        // put returns the wait it displaced; settling it with nothing kept cancels that wait and
        // closes any stream it already received.
        val previous = waiting.put(peerId, Waiting(address, arrived))
        previous?.let { settle(it.arrived, kept = null) }
        return arrived
    }

    /**
     * A stream the listener received from [remote]. It is taken by the first
     * pending wait whose address matches [remote]; otherwise it is closed and this
     * returns false.
     *
     * Addresses are compared with any scope suffix after '%' stripped.
     */
    fun offer(remote: String, stream: S): Boolean {
        val taker = waiting.values.firstOrNull {
            // Waits already holding a stream are skipped. Scope is dropped on both sides, so
            // "fe80::1%wlan0" matches "fe80::1".
            !it.arrived.isCompleted && it.address()?.substringBefore('%') == remote.substringBefore('%')
        }
        // complete returns false if the wait was settled after the check above; the stream then
        // falls through and is closed.
        if (taker != null && taker.arrived.complete(stream)) return true

        // Nobody is waiting for this stream, so nothing else would close it.
        close(stream)
        return false
    }

    /**
     * The race is over, win or lose.
     *
     * Removes the wait for [peerId], but only if it is still the one that handed
     * out [arrived], so a newer wait for the same peer is left alone. Whatever
     * arrived for it is then settled.
     */
    fun done(peerId: String, arrived: Deferred<out S>, kept: S?) {
        // Removal needs the same deferred, not just the key. Settling only when this call removed
        // the entry keeps a wait from being settled twice.
        val removed = waiting.entries.removeIf { it.key == peerId && it.value.arrived === arrived }
        if (removed) settle(arrived as CompletableDeferred<S>, kept)
    }

    /**
     * Ends a wait. If a stream had already arrived it is closed, unless it is
     * [kept], the stream a caller is now using.
     */
    private fun settle(arrived: CompletableDeferred<S>, kept: S?) {
        // Cancelling first stops later offers from completing it. Cancel does not change a wait
        // that already completed, so the check below still finds the arrived stream.
        arrived.cancel()
        if (arrived.isCompleted && !arrived.isCancelled) {
            val completed = arrived.getCompleted()
            // Do not close what the caller is now holding.
            if (completed != kept) close(completed)
        }
    }

    private class Waiting<S>(val address: () -> String?, val arrived: CompletableDeferred<S>)
}
