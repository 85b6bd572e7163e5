package video.pose.app.album.demos

import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayPart

// Closes the reader and removes the staging dir; failures of either are caught, and the
// result of the delete is returned.
internal fun cleanupStaging(reader: DemoAssetReader?, staging: File): Result<Boolean> =
    runCatching {
        // The inner runCatching keeps a failing close from skipping the delete of the staging dir.
        runCatching { reader?.close() }
        staging.deleteRecursively()
    }

// Maximum number of part reads staged at the same time within one readParts call.
internal const val ASSET_FETCH_CONCURRENCY = 4

// Stages one part's asset while holding a permit from window. Returns the part paired with
// its staged file, or null when nothing was staged.
internal suspend fun stageRead(
    window: Semaphore,
    fetcher: DemoManifestFetcher,
    staging: File,
    reader: DemoAssetReader,
    part: ReplayPart,
    admit: () -> Boolean,
    staged: (ReplayAsset) -> Unit,
    cache: File,
): Pair<ReplayPart, File>? {
    // Acquired outside try, so a cancelled acquire owes no release. The finally returns the permit
    // even when staging throws or is cancelled.
    window.acquire()
    try {
        return fetcher.stageAsset(staging, "p", reader, part.asset, admit, staged, cache)?.let { part to it }
    } finally {
        window.release()
    }
}

// Stages the parts concurrently, bounded by ASSET_FETCH_CONCURRENCY, and collects the results
// in sorted order. As soon as one read yields null the remaining reads are cancelled and null
// is returned.
internal suspend fun readParts(
    sorted: List<Long>,
    bySeq: Map<Long, ReplayPart>,
    fetcher: DemoManifestFetcher,
    staging: File,
    reader: DemoAssetReader,
    admit: () -> Boolean,
    staged: (ReplayAsset) -> Unit,
    cache: File,
): List<Pair<ReplayPart, File>>? = coroutineScope {
    // A new semaphore per call, so the limit of 4 holds only within this call.
    val window = Semaphore(ASSET_FETCH_CONCURRENCY)
    val reads = sorted.map { startMs ->
        val part = bySeq.getValue(startMs)
        async { stageRead(window, fetcher, staging, reader, part, admit, staged, cache) }
    }
    val pairs = ArrayList<Pair<ReplayPart, File>>(reads.size)
    for (read in reads) {
        // Awaiting in sorted order keeps the output in that order. A null is only seen after the
        // earlier reads finish.
        val pair = read.await()
            ?: run {
                // Cancels the reads still running so the scope can return null without waiting for
                // them.
                coroutineContext.cancelChildren()
                return@coroutineScope null
            }
        pairs.add(pair)
    }
    pairs
}
