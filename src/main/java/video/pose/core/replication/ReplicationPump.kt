package video.pose.core.replication

import java.util.LinkedHashSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import video.pose.core.interval.CommittedStateSink
import video.pose.core.util.Lock

/**
 * Publishes committed keys with bounded concurrency.
 *
 * Keys are coalesced, at most [maxConcurrent] distinct keys publish in parallel, and
 * each publication is bounded by [publicationTimeoutMs]. A key committed again while
 * it is being published is marked dirty and published once more afterwards.
 *
 * [busyKeys] exposes every key held by this pump (waiting or publishing).
 */
class ReplicationPump(
    private val scope: CoroutineScope,
    private val publish: suspend (StateObjectKey) -> Unit,
    private val publicationTimeoutMs: Long = 45_000L,
    private val maxConcurrent: Int = 4,
    private val maxKeys: Int = DEFAULT_MAX_KEYS,
    private val onOverflow: (StateObjectKey) -> Unit = {},
) : CommittedStateSink {
    private val lock = Lock()
    private val waiting = LinkedHashSet<StateObjectKey>()
    private val publishing = mutableSetOf<StateObjectKey>()
    private val dirty = mutableSetOf<StateObjectKey>()
    private var workers = 0

    // Number of keys refused because [maxKeys] keys were already held; each refusal
    // is also reported through [onOverflow].
    private var overflow = 0L

    init {
        // With maxKeys below maxConcurrent, some worker slots could never get a key.
        require(publicationTimeoutMs > 0L && maxConcurrent >= 1 && maxKeys >= maxConcurrent)
    }

    override fun committed(keys: Collection<StateObjectKey>) {
        // Duplicates within one call count once.
        for (key in keys.toSet()) {
            var start = false
            var refused = false
            lock.withLock {
                when {
                    // A key is never queued while publishing, so two workers never publish it at
                    // once; the dirty mark republishes it afterwards.
                    key in publishing -> dirty += key
                    key in waiting -> Unit
                    // Dirty keys are already in publishing, so they never count twice toward the
                    // cap.
                    waiting.size + publishing.size >= maxKeys -> {
                        overflow++
                        refused = true
                    }
                    else -> {
                        waiting += key
                        if (workers < maxConcurrent) {
                            // The slot is reserved under the lock, so concurrent calls cannot
                            // start more than maxConcurrent workers.
                            workers++
                            start = true
                        }
                    }
                }
            }
            // Callbacks and launches run outside the lock, and a throwing callback does not stop
            // the remaining keys.
            if (refused) runCatching { onOverflow(key) }
            if (start) startWorker()
        }
    }

    fun overflowed(): Long = lock.withLock { overflow }

    fun busyKeys(): Set<StateObjectKey> = lock.withLock { waiting + publishing }

    private fun startWorker() {
        val owner = Worker()
        val job = try {
            scope.launch { work(owner) }
        } catch (_: Exception) {
            null
        }
        // If launch threw, the reserved slot is handed back.
        if (job == null) {
            release(owner)
            return
        }
        // Only abnormal endings release here; a normal return already gave up the slot in work().
        job.invokeOnCompletion { cause -> if (cause != null) release(owner) }
    }

    private fun release(owner: Worker) {
        val replace = lock.withLock {
            if (owner.done) return
            owner.done = true
            workers--
            owner.held?.let {
                publishing -= it
                dirty -= it
            }
            owner.held = null
            // A cancelled scope gets no replacement worker; its waiting keys are dropped.
            if (!scopeActive()) {
                waiting.clear()
                false
            } else if (waiting.isNotEmpty() && workers < maxConcurrent) {
                workers++
                true
            } else {
                false
            }
        }
        if (replace) startWorker()
    }

    // A scope without a Job counts as active.
    private fun scopeActive(): Boolean = scope.coroutineContext[Job]?.isActive != false

    private suspend fun work(owner: Worker) {
        while (true) {
            val key = lock.withLock {
                val next = waiting.firstOrNull()
                if (next == null) {
                    // This is set under the same lock as the decrement, so a later release()
                    // cannot retire this worker again.
                    owner.done = true
                    workers--
                } else {
                    waiting -= next
                    publishing += next
                    owner.held = next
                }
                next
            } ?: return
            // On timeout withTimeoutOrNull returns null, and the key is released as after a
            // finished publication.
            try {
                // Bounded so a stuck publication cannot hold a worker forever.
                kotlinx.coroutines.withTimeoutOrNull(publicationTimeoutMs) { publish(key) }
            } catch (cancelled: java.util.concurrent.CancellationException) {
                // Rethrowing ends the coroutine as cancelled, so invokeOnCompletion releases the
                // held key.
                throw cancelled
            } catch (_: Exception) {
                // A failed publication is dropped; the key is released below.
            }
            lock.withLock {
                publishing -= key
                owner.held = null
                // A key committed during its publication goes to the back of the queue and
                // publishes once more.
                if (dirty.remove(key)) waiting += key
            }
        }
    }

    // The key a worker holds; [done] keeps release() from retiring the same worker twice.
    private class Worker {
        var held: StateObjectKey? = null
        var done = false
    }

    companion object {
        const val DEFAULT_MAX_KEYS = 256
    }
}
