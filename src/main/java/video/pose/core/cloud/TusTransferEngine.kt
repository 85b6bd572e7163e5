/*
 * Uploads stored assets over tus and allows only one upload at a time per asset id, using a mutex
 * map with a usage count. upload switches to the IO dispatcher, takes that asset's mutex and runs
 * execute. execute loads the stored UploadIntent, checks the source file against the device asset
 * row and its SHA-256, then runs retried attempts through a TransferExecutor. accept checks a
 * remote asset and its receipt against the intent before recording completion in the store. Any
 * failure other than cancellation is written back to the stored intent as FAILED_SOURCE or RETRY,
 * and the intent is marked not eviction-eligible.
 */
package video.pose.core.cloud

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.core.model.AssetState
import video.pose.core.net.UplinkPriority
import video.pose.core.store.DeviceStore
import video.pose.core.transfer.AssetStorage
import video.pose.core.transfer.Hashing
import video.pose.core.util.toBase64

/**
 * 8 * 1024 * 1024 = 8,388,608 bytes, the same value as the requestPayloadSize default.
 */
const val DEFAULT_PATCH_BYTES: Int = 8 * 1024 * 1024

/**
 * Runs resumable uploads of stored assets, one at a time per asset.
 */
class TusTransferEngine(
    internal val store: UploadStore,
    private val assets: DeviceStore,
    private val storage: AssetStorage,
    internal val backend: MediaBackend,
    internal val checkpoint: suspend (phase: String, offset: Long) -> Unit = { _, _ -> },
    internal val requestPayloadSize: Int = 8 * 1024 * 1024,
    internal val onChunkStage: (String, String, Long, Long) -> Unit = { _, _, _, _ -> },
    internal val priority: UplinkPriority? = null,
    internal val boundSendBuffer: () -> Boolean = { false },
    internal val onUplinkEvent: (String, String, Long) -> Unit = { _, _, _ -> }
) {
    // lock per assetId to prevent overlapping requests
    private class Entry(
        val mutex: Mutex = Mutex(),
        var users: Int = 0
    )
    // Read and changed only inside synchronized(locks). An entry stays in the map only while at
    // least one upload call for that asset holds its mutex or waits on it.
    private val locks = mutableMapOf<String, Entry>()
    internal val streaming = AtomicInteger()

    // Calls for the same assetId wait in turn on one mutex, while different ids run in parallel.
    // The result is false when no intent is stored or an attempt fails.
    suspend fun upload(assetId: String): Boolean = withContext(Dispatchers.IO) {
        val entry = synchronized(locks) {
            // The count goes up before the mutex is awaited, so the finally block of a caller that
            // is finishing cannot remove an entry that another caller is still waiting on.
            locks.getOrPut(assetId) { Entry() }.also { it.users += 1 }
        }
        try {
            entry.mutex.withLock { execute(assetId) }
        } finally {
            synchronized(locks) {
                entry.users -= 1
                // Removing the entry at zero users keeps the map from growing. A later call simply
                // creates a new Entry.
                if (entry.users == 0) locks.remove(assetId)
            }
        }
    }

    internal suspend fun validate(intent: UploadIntent): UploadIntent {
        val asset = assets.asset(intent.assetId) ?: throw SourceFailure("missing asset")
        val currentPath = asset.filePath ?: throw SourceFailure("missing source")
        // The moved path is saved before the checks below, so the new location stays stored even
        // if a later check throws.
        val relocated = if (currentPath != intent.path) {
            intent.copy(path = currentPath).also {
                store.save(it)
                checkpoint("relocated-source", 0L)
            }
        } else intent

        // First gate is existence.
        val mutable = File(currentPath)
        if (!mutable.isFile) throw SourceFailure("missing source")
        if (storage.size(currentPath) == null)
            throw SourceFailure("missing source")

        // Verify both asset-row and source attributes against the upload intent;
        // the byte hash is the decisive gate.
        val valid = asset.state == AssetState.COMPLETE &&
            asset.captureId == relocated.captureId &&
            asset.sha256 == relocated.sha256 &&
            asset.byteSize == relocated.size &&
            mutable.length() == relocated.size &&
            relocated.generation.substringBefore('-') == asset.createdAt.toString()
        if (!valid) throw SourceFailure("changed source: size/hash/generation mismatch")
        // Hashes bytes [0, size) of the file, encodes the hash in Base64 and compares it with the
        // intent's sha256.
        if (Hashing.sha256OfRange(storage, currentPath, 0L, relocated.size).toBase64() != relocated.sha256)
            throw SourceFailure("changed source: size/hash/generation mismatch")
        return relocated
    }

    // A failed check throws IllegalStateException. The result is false while the remote asset has
    // no receipt yet, and true once the receipt is stored.
    internal suspend fun accept(intent: UploadIntent, remote: RemoteAsset): Boolean {
        check(
            remote.owner == intent.owner &&
                remote.assetId == intent.assetId &&
                remote.generation == intent.generation &&
                remote.size == intent.size &&
                remote.sha256 == intent.sha256
        ) { "remote identity mismatch" }
        val receipt = remote.receipt ?: return false
        check(
            receipt.owner == intent.owner &&
                receipt.assetId == intent.assetId &&
                receipt.generation == intent.generation &&
                receipt.size == intent.size &&
                receipt.sha256 == intent.sha256 &&
                receipt.blob == receipt.uploadId &&
                !receipt.etag.isBlank()
        ) { "receipt identity mismatch" }
        checkpoint("before-room-receipt", intent.size)
        // The checkpoint runs with the full size as its offset, before the receipt is stored.
        store.complete(intent.assetId, receipt)
        return true
    }

    private suspend fun execute(assetId: String): Boolean {
        // With no stored intent there is nothing to upload.
        var intent = store.get(assetId) ?: return false
        // Fast-path: completely verified and committed.
        if (intent.evictionEligible && intent.backendReceipt != null && intent.roomReceiptAt != null) return true

        return try {
            intent = validate(intent)
            val context = coroutineContext
            // Each attempt re-reads and re-validates the stored intent through makeAttempt.
            val executor = TransferExecutor(context, Ref.ObjectRef<UploadIntent>().also { it.element = intent }, this, assetId)
            // Retries wait 250, 500 and 1000 ms before each new attempt.
            executor.setDelays(intArrayOf(250, 500, 1000))
            // false means the attempts were interrupted
            if (!executor.makeAttempts()) throw CancellationException("upload interrupted")
            // Success is judged by the intent as stored after the attempts, not by the local copy.
            val finalIntent = store.get(assetId)
            finalIntent != null && finalIntent.evictionEligible
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            // Reads the stored intent again, so the failure is written over whatever the attempts
            // saved.
            val current = store.get(assetId)!!
            // A SourceFailure from validate means the source itself is bad. Every other exception,
            // such as a failed check, is marked for retry.
            val failedState = if (error is SourceFailure) "FAILED_SOURCE" else "RETRY"
            store.save(current.copy(
                state = failedState,
                evictionEligible = false,
                failure = error.message ?: error.javaClass.simpleName
            ))
            false
        }
    }
}
