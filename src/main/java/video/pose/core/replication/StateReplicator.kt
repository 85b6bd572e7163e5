/*
 * Replicates small state objects between this device, fast publish paths and a backend. Local
 * objects go through push: two best-effort fast publishes, then a timed backend put whose receipt
 * must equal the object, then a store confirmation. Incoming objects must pass sender and route
 * checks and the authorizer before the store merges them. A conflict from a non-backend route
 * triggers a best-effort merge of the backend copy. The snapshot walk feeds backend pages through
 * the same incoming path and caches page tags so that unchanged pages are skipped.
 */
package video.pose.core.replication

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

/**
 * A higher version wins and a lower one is stale; at equal versions the content decides, e.g.
 * current v3 "a" and incoming v3 "b" gives CONFLICT, and a null current gives APPLIED without
 * comparing keys.
 */
fun decideMerge(current: StateObject?, incoming: StateObject): MergeResult {
    if (current == null) return MergeResult.APPLIED
    check(current.key == incoming.key) { "merge compared different objects" }
    return when {
        incoming.version > current.version -> MergeResult.APPLIED
        incoming.version < current.version -> MergeResult.STALE
        incoming.content == current.content -> MergeResult.DUPLICATE
        else -> MergeResult.CONFLICT
    }
}

class StateReplicator(
    private val localDeviceId: String,
    private val store: StateObjectStore,
    private val authorizer: StateObjectAuthorizer,
    private val fast: FastStatePublisher,
    private val backend: StateBackend,
    private val effectTimeoutMs: Long = DEFAULT_EFFECT_TIMEOUT_MS,
) {
    sealed interface PushResult {
        data object Stored : PushResult
        data class Failed(val cause: Exception?) : PushResult
    }

    init {
        require(localDeviceId.isNotBlank() && effectTimeoutMs > 0L)
    }

    /**
     * Counts walks so that every FULL_WALK_EVERY-th walk starts with an empty tag cache.
     */
    private var walks = 0L
    /**
     * Its sender is BACKEND_AUTHORITY, so objects given this delivery pass the backend-route check
     * in onIncoming.
     */
    private val backendDelivery = StateDelivery(BACKEND_AUTHORITY, StateRoute.BACKEND_SNAPSHOT)
    /**
     * Keyed by the page's request cursor, with the empty string standing for the first page, whose
     * cursor is null.
     */
    private val appliedPages = ConcurrentHashMap<String, AppliedPage>()

    suspend fun onLocalCommit(key: StateObjectKey) {
        // The object must be this device's own, the store must hold it, and the stored key must
        // match; the PushResult is not returned to the caller.
        require(key.writerDeviceId == localDeviceId)
        val update = checkNotNull(store.local(key)) { "no committed local object" }
        require(update.key == key)
        publish(update)
    }

    /**
     * Fast publishes run first and any failure or timeout there is swallowed; the backend put and
     * the confirmation share a single timeout.
     */
    suspend fun push(update: StateObject): PushResult {
        require(update.key.writerDeviceId == localDeviceId)
        bestEffort { fast.publishLocal(update) }
        bestEffort { fast.publishRtm(update) }
        return try {
            withTimeout(effectTimeoutMs) {
                val receipt = backend.put(update)
                // Thrown inside the try, so a mismatched receipt becomes Failed with this
                // exception.
                require(receipt == update) { "backend receipt does not match submitted object" }
                store.confirmBackendStored(update)
            }
            PushResult.Stored
        } catch (cancellation: TimeoutCancellationException) {
            currentCoroutineContext().ensureActive()
            PushResult.Failed(null)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            PushResult.Failed(exception)
        }
    }

    private suspend fun publish(update: StateObject) {
        push(update)
    }

    private suspend fun bestEffort(effect: suspend () -> Unit) {
        try {
            withTimeout(effectTimeoutMs) { effect() }
        } catch (cancellation: TimeoutCancellationException) {
            currentCoroutineContext().ensureActive()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (ignored: Exception) {
            // Failures of best-effort effects do not affect the caller.
        }
    }

    /**
     * Returns null when rejected; the writer must not be this device, a backend snapshot must come
     * from BACKEND_AUTHORITY, and any other route must come from the writer itself, e.g. device
     * B's object relayed over BLE by sender C is rejected.
     */
    suspend fun onIncoming(update: StateObject, delivery: StateDelivery): MergeResult? {
        // Routing and authorization checks run before anything is merged.
        val accepted = update.key.writerDeviceId != localDeviceId &&
            (delivery.route != StateRoute.BACKEND_SNAPSHOT || delivery.authenticatedSender == BACKEND_AUTHORITY) &&
            (delivery.route == StateRoute.BACKEND_SNAPSHOT || delivery.authenticatedSender == update.key.writerDeviceId)
        if (!accepted || !authorizer.canRead(update, delivery)) return null
        val result = store.mergeRemote(update)
        // The caller still gets CONFLICT; the result of the backend re-merge is not returned.
        if (result == MergeResult.CONFLICT && delivery.route != StateRoute.BACKEND_SNAPSHOT) {
            // On a conflict from a non-backend delivery, fetch the backend copy and merge it
            // when it has the same key and is readable through the backend delivery.
            bestEffort {
                // A missing backend copy ends the effect without merging anything.
                val trustedUpdate = backend.get(update.key) ?: return@bestEffort
                if (trustedUpdate.key == update.key && authorizer.canRead(trustedUpdate, backendDelivery)) {
                    store.mergeRemote(trustedUpdate)
                }
            }
        }
        return result
    }

    suspend fun reconcile() {
        // An exception from the walk stops reconcile before pending objects are resent.
        walkSnapshot()
        resendPending()
    }

    /**
     * Returns the number of APPLIED merges on pages actually read; skipped unchanged pages add
     * nothing.
     */
    suspend fun walkSnapshot(): Int {
        // Route incoming fast-path updates through onIncoming.
        fast.ensureReceiving { update, delivery -> onIncomingIgnoringResult(update, delivery) }
        walks += 1
        // On walks 20, 40 and so on, every page is fetched in full.
        if (walks % FULL_WALK_EVERY == 0L) appliedPages.clear()
        var applied = 0
        var cursor: String? = null
        val visited = linkedSetOf<String?>()
        do {
            val pageKey = cursor.orEmpty()
            val cached = appliedPages[pageKey]
            val page = backend.snapshot(cursor, 128, cached?.tag)
            if (page.notModified) {
                // An unchanged page is skipped using the cursor recorded when it was applied.
                if (cached == null) {
                    // A not-modified reply without a cached tag leaves no next cursor to follow,
                    // so the walk clears the cache and fails.
                    appliedPages.clear()
                    throw IllegalStateException("snapshot page unchanged without a tag")
                }
                cursor = cached.nextCursor
            } else {
                // The entry is removed before the objects are merged, so a page that is later
                // rejected keeps no stale tag.
                appliedPages.remove(pageKey)
                var pageAccepted = true
                page.objects.forEach { update ->
                    when (onIncoming(update, backendDelivery)) {
                        MergeResult.APPLIED -> applied += 1
                        // Any rejected object keeps the page uncached, so the next walk reads it
                        // again; STALE, DUPLICATE and CONFLICT still count as accepted.
                        null -> pageAccepted = false
                        else -> Unit
                    }
                }
                if (page.tag != null && pageAccepted) {
                    appliedPages[pageKey] = AppliedPage(page.tag, page.nextCursor)
                }
                cursor = page.nextCursor
            }
            // Catches cursor loops; with the limit of 1000 distinct cursors, a walk reads at most
            // 1001 pages before the next check fails.
            require(cursor == null || visited.add(cursor)) { "repeated snapshot cursor" }
        } while (cursor != null && visited.size < 1000)
        require(cursor == null) { "snapshot page budget exceeded" }
        return applied
    }

    fun forgetSnapshotTags() {
        appliedPages.clear()
    }

    suspend fun resendPending(maxObjects: Int = 128) {
        // Pages ask for at most the remaining count or 128, e.g. 200 gives up to 128 and then up
        // to 72, with the last key as the next cursor.
        require(maxObjects in 1..1024)
        var resent = 0
        var after: StateObjectKey? = null
        while (resent < maxObjects) {
            val page = store.pendingLocal(after, minOf(maxObjects - resent, 128))
            // Guards against a store that returns more than asked, which would overshoot
            // maxObjects.
            require(page.size <= minOf(maxObjects - resent, 128)) { "pending store exceeded page limit" }
            if (page.isEmpty()) return
            page.forEach { update ->
                require(update.key.writerDeviceId == localDeviceId)
                publish(update)
            }
            resent += page.size
            after = page.last().key
        }
    }

    /**
     * Adapts onIncoming to the Unit-returning receiver callback.
     */
    private suspend fun onIncomingIgnoringResult(update: StateObject, delivery: StateDelivery) {
        onIncoming(update, delivery)
    }

    /**
     * Holds the backend's tag and the cursor that followed it, so an unchanged page can be skipped
     * without fetching its objects.
     */
    private data class AppliedPage(
        val tag: String,
        val nextCursor: String?,
    )

    companion object {
        const val BACKEND_AUTHORITY = "authenticated-backend"
        const val DEFAULT_EFFECT_TIMEOUT_MS = 10_000L
        // Every this many walks, cached page tags are dropped and all pages are read again.
        const val FULL_WALK_EVERY = 20L
    }
}
