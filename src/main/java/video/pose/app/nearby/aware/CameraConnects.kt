/*
 * Keeps, per rider id, one watcher coroutine that decides whether a newly accepted connection's
 * path is kept or torn down. connect cancels any earlier watcher, drops a stale path and asks the
 * Port for a path. It then launches watch, which waits for the path to become ready, may dial the
 * rider back, and after a grace period either forgets the watcher or ends the session. The
 * watchers map is the shared state, and each entry's token lets a job remove only its own entry.
 */
package video.pose.app.nearby.aware

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * reverse is read each time a watch reaches the dial step, so a change affects only later watches;
 * trace receives the rider id and a key=value event string.
 */
class CameraConnects<H, S>(
    private val port: Port<H, S>,
    private val scope: CoroutineScope,
    private val reverse: () -> Boolean,
    private val trace: (String, String) -> Unit = { _, _ -> },
    private val pathWaitMs: Long = PATH_WAIT_MS,
    private val clientWaitMs: Long = CLIENT_WAIT_MS,
) {
    // held and ridersOwn both stop this class from dropping a path; ready must complete normally
    // for watch to treat the path as up.
    interface Path {
        val held: Boolean get() = false
        val alive: Boolean
        val ready: Deferred<Unit>
        val ridersOwn: Boolean
    }

    interface Port<H, S> {
        fun accept(
            handle: H,
            message: ByteArray,
        )

        suspend fun before(peerId: String)

        @Throws(IOException::class)
        suspend fun dial(
            peerId: String,
            riderPort: Int,
        ): S

        fun drop(
            peerId: String,
            reason: String,
        )

        fun ended(
            peerId: String,
            reason: String,
        )

        fun path(peerId: String): Path?

        fun request(
            peerId: String,
            handle: H,
        ): Boolean

        fun serving(peerId: String): Boolean

        fun stream(stream: S)
    }

    // token is a fresh identity object per connect call, and path is the path the Port reported
    // once the watcher was set up, which lost compares by identity.
    private class Watch(
        val token: Any,
        val job: Job,
        val path: Path?,
    )

    private val watchers = ConcurrentHashMap<String, Watch>()

    suspend fun connect(
        riderId: String,
        handle: H,
        accept: ByteArray,
        riderPort: Int?,
    ) {
        /**
         * A newer connect for the same rider supersedes the old watcher, and cancelling it here
         * reports no ended for it.
         */
        watchers.remove(riderId)?.job?.cancel()
        val old = port.path(riderId)
        /**
         * The old path is dropped only when no client is served, nobody owns or holds it, and the
         * Port still reports that same instance.
         */
        if (old != null &&
            !port.serving(riderId) &&
            !old.ridersOwn &&
            !old.held &&
            port.path(riderId) === old
        ) {
            port.drop(riderId, "replaced")
        }
        port.before(riderId)
        val path = port.path(riderId)
        /**
         * An alive path is reused without a new request; otherwise request decides, and false
         * means no watch is started, although accept still runs.
         */
        val asked = (path != null && path.alive) || port.request(riderId, handle)
        port.accept(handle, accept)
        if (!asked) {
            port.ended(riderId, "not_requested")
            return
        }
        val token = Any()
        /**
         * LAZY start lets the Watch be stored before watch runs, so its forget and end calls find
         * their own token in the map.
         */
        val job = scope.launch(start = CoroutineStart.LAZY) {
            watch(token, riderId, riderPort)
        }
        watchers[riderId] = Watch(token, job, port.path(riderId))
        job.start()
    }

    fun lost(
        peerId: String,
        reason: String,
        path: Path? = null,
    ) {
        // A loss reported for a path other than the one the watcher recorded is ignored, and
        // remove(key, value) fails if another call already replaced or removed this entry.
        val watch = watchers[peerId] ?: return
        if (path != null && watch.path !== path) return
        if (!watchers.remove(peerId, watch)) return
        watch.job.cancel()
        if (!port.serving(peerId)) port.ended(peerId, reason)
    }

    fun clear() {
        watchers.values.forEach { it.job.cancel() }
        watchers.clear()
    }

    // Waits for the path to come up, optionally dials the rider back, then gives the client time to connect.
    private suspend fun watch(
        token: Any,
        riderId: String,
        riderPort: Int?,
    ) {
        val path = port.path(riderId)
        // A timeout, a null path or an exception from ready other than cancellation all count as
        // not up; with the default 20_000 ms wait, a path that becomes ready after 25 s ends as
        // never_came.
        val up =
            path != null &&
                withTimeoutOrNull(pathWaitMs) {
                    try {
                        path.ready.await()
                        true
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        false
                    }
                } == true
        if (!up) {
            end(token, riderId, path, "never_came")
            return
        }
        // A dial failure is only traced, and the client wait still follows.
        var failure: IOException? = null
        if (reverse() && riderPort != null) {
            trace(riderId, "event=tcp dial side=camera port=$riderPort")
            try {
                val socket = port.dial(riderId, riderPort)
                trace(riderId, "event=tcp connected side=camera way=reverse")
                port.stream(socket)
            } catch (e: IOException) {
                failure = e
            }
        }
        failure?.let {
            // The traced reason is the simple class name of the exception's cause, or connect when
            // there is no cause.
            val name = it.cause?.let { cause -> cause::class.simpleName } ?: "connect"
            trace(riderId, "event=tcp failed side=camera reason=$name")
        }
        delay(clientWaitMs)
        // A client served after the wait keeps the path, and only the watcher entry is removed.
        if (port.serving(riderId)) forget(token, riderId) else end(token, riderId, path, "no_client")
    }

    private fun forget(
        token: Any,
        riderId: String,
    ): Boolean {
        val watch = watchers[riderId] ?: return false
        // The token check stops a superseded job from removing the entry a newer connect stored.
        if (watch.token !== token) return false
        return watchers.remove(riderId, watch)
    }

    private fun end(
        token: Any,
        riderId: String,
        path: Path?,
        reason: String,
    ) {
        if (!forget(token, riderId)) return
        val current = port.path(riderId)
        // The path is dropped only if it is not held and, when one was seen, the Port still has
        // that exact path and the rider does not own it; ended is reported either way.
        if (current?.held != true && (path == null || current === path && !path.ridersOwn)) {
            port.drop(riderId, reason)
        }
        port.ended(riderId, reason)
    }

    companion object {
        const val PATH_WAIT_MS = 20_000L
        const val CLIENT_WAIT_MS = 10_000L
    }
}
