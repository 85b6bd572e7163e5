package video.pose.app.album.nearby

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.album.AlbumNearby

class NearbyAlbumSource(
    private val pairingExchange: suspend (String) -> String?,
    private val scope: CoroutineScope,
    private val nowMs: () -> Long,
    // One line per event.
    private val report: (String) -> Unit,
    private val engaged: (Boolean) -> Unit,
) : AlbumNearby {

    @Volatile private var acquiring: Acquiring? = null
    @Volatile private var connection: Connection? = null

    /** Per camera, the time until which it stays suppressed after a failed acquire. */
    private val suppressedUntil = java.util.concurrent.ConcurrentHashMap<String, Long>()

    companion object

    private suspend fun acquire(cameraId: String, owner: Acquiring): Connection? {
        val started = nowMs()
        engaged(true)

        // The attempt runs in the source's own scope, not the caller's. Its failures come
        // back as a failed Result; only cancellation is rethrown.
        var cause = "timeout"
        val job = scope.async {
            try {
                Result.success(attempt(cameraId, owner) { cause = it })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure<Connection?>(e)
            }
        }
        val conn: Connection? = try {
            var made: Connection? = null
            while (true) {
                // Budget left, measured from the start of this acquire; waits at most 500 ms per lap.
                val left = budget(cameraId) - (nowMs() - started)
                if (left <= 0) break
                // The budget is re-read every lap. With a 1200 ms budget the waits are 500, 500,
                // then 200 ms.
                val ended = withTimeoutOrNull(minOf(left, 500L)) {
                    made = job.await().getOrThrow()
                    true
                }
                // A null result means the lap timed out and the attempt is still running.
                if (ended == true) break
            }
            made
        } catch (e: CancellationException) {
            // The caller was cancelled: stop the attempt, release the claim and rethrow.
            job.cancel()
            var held = false
            synchronized(this) { if (acquiring === owner) { acquiring = null; held = true } }
            if (held) giveBack(cameraId, owner.exchangeId)
            throw e
        } catch (e: Exception) {
            // Only "nearby_" messages replace the recorded reason.
            cause = e.message?.takeIf { it.startsWith("nearby_") } ?: cause
            null
        }
        job.cancel()            // no-op once the attempt has returned

        var held = false
        synchronized(this) {
            // Clear the claim only if it is still this owner's, so a newer acquire's claim is
            // never released here.
            if (acquiring === owner) { acquiring = null; held = true }
        }

        var granted: String? = null
        // The exchange runs only while this owner still held the claim and was not marked invalid;
        // otherwise granted stays null.
        if (held && !owner.invalid) granted = pairingExchange(cameraId)

        // The connection is kept only when the exchange returns this owner's id; any other answer
        // means the claim was lost, so the connection is closed below.
        if (granted == owner.exchangeId) {
            if (conn == null) {
                giveBack(cameraId, owner.exchangeId)
                suppressedUntil[cameraId] = nowMs() + 30_000L
                report("event=acquire ok=false camera=${cameraId.takeLast(6)} " +
                    "ms=${nowMs() - started} reason=$cause accepted=${recentlyAccepted(cameraId)} " +
                    "budget_ms=${budget(cameraId)} suppress_ms=30000")
                return null
            }
            conn.liveOnly = owner.liveOnly
            this.connection = conn
            idleAfter(conn)
            report("event=acquire ok=true camera=${cameraId.takeLast(6)} " +
                "ms=${nowMs() - started} accepted=${recentlyAccepted(cameraId)}")
            return conn
        }
        // Close errors are ignored so the claim is still given back.
        runCatching { conn?.channel?.close() }
        if (held) giveBack(cameraId, owner.exchangeId)
        return null
    }
}
