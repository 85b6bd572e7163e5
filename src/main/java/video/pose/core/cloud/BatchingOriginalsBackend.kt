/*
 * Routes register and verify calls through a coalescer that collects items for a short window and
 * sends them as one batched request, completing each caller's deferred from the per-item results
 * in order. Lookup, write-scope and upload-grant calls go straight to the single-call backend. A
 * null batch reply turns the shared supported flag off for good, after which coalesced calls go to
 * the single backend one by one. Each batch holds at most MAX_BATCH_SIZE items, and larger
 * backlogs drain in consecutive chunks.
 */
package video.pose.core.cloud

import java.net.URISyntaxException
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [OriginalsBackend] that coalesces concurrent [register]/[verify] calls into batched RPCs.
 *
 * Concurrent calls within a short window are joined into a single batched RPC whose per-item
 * outcomes are dispatched back to each caller.
 */
class BatchingOriginalsBackend(
    private val single: OriginalsBackend,
    private val batches: OriginalsBatches,
    private val windowMs: Long = 25,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val trace: (kind: String, size: Int, batched: Boolean) -> Unit = { _, _, _ -> },
) : OriginalsBackend {

    /** When false, calls skip the batch route and go to [single] one by one. */
    @Volatile
    private var supported = true

    // Keeps one queue per call kind; send returns per-item results by position, or null when the
    // batch route is unavailable.
    private inner class Coalescer<I>(
        private val kind: String,
        private val send: suspend (List<I>) -> List<Result<RemoteOriginal>>?,
        private val alone: suspend (I) -> RemoteOriginal,
    ) {
        private val mutex = Mutex()
        private val pending = ArrayList<Pair<I, CompletableDeferred<RemoteOriginal>>>()
        /**
         * Guarded by mutex; only the caller that finds it false launches the delayed flush, so one
         * window serves all callers that join it.
         */
        private var flushScheduled = false

        suspend fun call(item: I): RemoteOriginal {
            // Once supported is false, items skip the queue entirely.
            if (!supported) return alone(item)
            val deferred = CompletableDeferred<RemoteOriginal>()
            mutex.withLock {
                pending += item to deferred
                if (!flushScheduled) {
                    flushScheduled = true
                    scope.launch {
                        delay(windowMs)
                        flush()
                    }
                }
            }
            // Suspends until flush completes, fails or cancels this deferred.
            return deferred.await()
        }

        private suspend fun flush() {
            while (true) {
                val batch = mutex.withLock {
                    // Example: with 70 pending, the first pass takes 64 and leaves 6, so
                    // flushScheduled stays true and the next pass takes the remaining 6.
                    val take = min(pending.size, MAX_BATCH_SIZE)
                    val chunk = pending.take(take)
                    repeat(take) { pending.removeAt(0) }
                    // Clearing the flag once the queue is empty lets a later call open a new
                    // window, even while this chunk is still being sent.
                    if (pending.isEmpty()) flushScheduled = false
                    chunk
                }
                if (batch.isEmpty()) return
                val results: List<Result<RemoteOriginal>>? = try {
                    if (!supported) null else send(batch.map { it.first })
                } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                    // Cancellation cancels every waiting caller in the chunk and is rethrown
                    // rather than treated as a batch failure.
                    batch.forEach { it.second.cancel(e) }
                    throw e
                } catch (t: Throwable) {
                    batch.forEach { it.second.completeExceptionally(t) }
                    // Any other failure fails the whole chunk, but the loop keeps draining later
                    // items.
                    continue
                }
                // runCatching stops a throwing trace callback from leaving callers uncompleted.
                runCatching { trace(kind, batch.size, results != null) }
                if (results == null) {
                    // Fall back to one call per item.
                    supported = false
                    // Items run concurrently in scope, and each caller gets its own result or
                    // exception; awaitAll holds the loop until all finish.
                    batch.map { (item, deferred) ->
                        scope.async {
                            try {
                                deferred.complete(alone(item))
                            } catch (t: Throwable) {
                                deferred.completeExceptionally(t)
                            }
                        }
                    }.awaitAll()
                    continue
                }
                // The result at index i belongs to the i-th queued item.
                batch.forEachIndexed { index, (_, deferred) ->
                    results[index].fold(
                        onSuccess = deferred::complete,
                        onFailure = deferred::completeExceptionally,
                    )
                }
            }
        }
    }

    private val registers = Coalescer<OriginalsBatches.RegisterItem>(
        kind = "register",
        send = batches::registerBatch,
        alone = { item ->
            if (item.timing == null) single.register(item.descriptor, item.expectedCrc64)
            else single.register(item.descriptor, item.expectedCrc64, item.timing)
        },
    )

    private val verifies = Coalescer<String>(
        kind = "verify",
        send = batches::verifyBatch,
        alone = { assetId -> single.verify(assetId) },
    )

    // Lookups are never coalesced.
    override suspend fun lookup(assetId: String): RemoteOriginal = single.lookup(assetId)

    override suspend fun register(descriptor: OriginalDescriptor, expectedCrc64: String): RemoteOriginal =
        registers.call(OriginalsBatches.RegisterItem(descriptor, expectedCrc64, null))

    override suspend fun register(
        descriptor: OriginalDescriptor,
        expectedCrc64: String,
        timing: OriginalTiming?,
    ): RemoteOriginal =
        registers.call(OriginalsBatches.RegisterItem(descriptor, expectedCrc64, timing))

    override suspend fun verify(assetId: String): RemoteOriginal = verifies.call(assetId)

    // Delegated directly to the single-call backend.
    @Throws(OriginalsBackendException::class)
    override suspend fun writeScope(): OriginalWriteScope = single.writeScope()

    @Throws(URISyntaxException::class, OriginalsBackendException::class)
    override suspend fun uploadGrant(assetId: String, location: String?): OriginalUploadGrant =
        single.uploadGrant(assetId, location)

    private companion object {
        const val MAX_BATCH_SIZE = 64
    }
}
