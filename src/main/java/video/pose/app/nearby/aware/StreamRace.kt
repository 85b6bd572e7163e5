package video.pose.app.nearby.aware

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Races the two ways a pairing can arrive against each other — dialling the peer,
 * and taking the connection they made to us — and takes whichever delivers a
 * stream first. [dial] is null when there is nothing to dial.
 *
 * The whole race is bounded by [waitMs]; when it runs out the result is null.
 *
 * @param arrived the reverse stream, or null when nothing is registered for this
 *        peer.
 */
object StreamRace {
    // Race an outbound dial against what will arrive for this peer. Both sides are
    // cancelled once the race is over.
    //
    // A dialled stream that completes after the other side already won is closed
    // here, since nobody will take it.
    suspend fun <S> first(
        dial: (suspend () -> S)?,
        arrived: Deferred<out S>?,
        waitMs: Long,
        close: (S) -> Unit,
        told: (String) -> Unit = {},
    ): Pair<S, String>? = coroutineScope {
        // Only the first complete counts; every later call returns false.
        val winner = CompletableDeferred<Pair<S, String>>()
        // Reports why a dial failed.
        val dialling = dial?.let { d ->
            launch {
                try {
                    val dialled = d()
                    // False here means the reverse side already won, or the race is over.
                    if (!winner.complete(dialled to "dial")) close(dialled)
                } catch (e: CancellationException) {
                    // Rethrown so the cancel in the finally block stops the dial.
                    throw e
                } catch (e: Exception) {
                    told("failed way=dial reason=${e::class.simpleName}")
                    // With no reverse to wait for, a failed dial ends the race;
                    // the await below turns this into a null result.
                    if (arrived == null) winner.completeExceptionally(IOException("dial failed"))
                }
            }
        }
        val reverse = arrived?.let { a ->
            launch {
                try {
                    winner.complete(a.await() to "reverse")
                } catch (_: CancellationException) {
                    // Cancelled once the race is over.
                }
            }
        }
        // If both dial and arrived are null, nothing completes winner, and the result is null
        // after waitMs.
        try {
            // A null result means no stream arrived in time, or the dial failed
            // with nothing else to wait for.
            withTimeoutOrNull(waitMs) { try { winner.await() } catch (_: IOException) { null } }
        } finally {
            // coroutineScope waits for its children, so without these cancels it would not return
            // until the losing side finished.
            winner.cancel()
            dialling?.cancel()
            reverse?.cancel()
        }
    }
}
