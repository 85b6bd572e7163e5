/*
 * Checks each original-photo asset of one camera for a readable source file and records the
 * outcome through the store. Candidate paths come from the asset, its capture and an optional
 * locator, each paired with its canonical form. The first that passes the size, read and hash
 * checks is accepted. Otherwise the locator may report owner removal, or the asset is recorded as
 * having no usable source. Returns the restored and owner-removed counts.
 */
package video.pose.core.transfer

import java.util.concurrent.CancellationException
import video.pose.core.model.AssetState
import video.pose.core.model.AssetType
import video.pose.core.store.DeviceStore
import video.pose.core.util.toBase64

/**
 * Reconciles original-photo source metadata with the currently readable
 * private files. Candidate paths other than the recorded one of a COMPLETE row
 * are hash-verified before being accepted; an asset already UNAVAILABLE is
 * never overwritten as missing when no usable source exists.
 */
suspend fun reconcileOriginalSources(
    store: DeviceStore,
    storage: AssetStorage,
    cameraId: String,
    now: Long,
    locator: OriginalSourceLocator? = null
): SourceReconciliationResult {
    var restored = 0
    var removedByOwner = 0
    for (asset in store.assets()) {
        if (
            asset.cameraId != cameraId ||
            asset.assetType != AssetType.ORIGINAL ||
            asset.sha256 == null
        ) continue
        val state = asset.state
        if (
            state == AssetState.GENERATING ||
            state == AssetState.REMOVED ||
            asset.byteSize <= 0L
        ) continue
        val capture = store.capture(asset.captureId)
        if (capture == null || capture.deletedAt != null) continue
        // A missing locator, or one that throws, adds no candidates.
        val located = runCatching { locator?.candidates(asset) }.getOrNull() ?: emptyList()
        val candidates = (listOfNotNull(asset.filePath, capture.originalPath) + located)
            .flatMap { listOf(it, storage.canonicalPath(it)) }
            .distinct()
        if (candidates.isEmpty()) continue

        // False only for a COMPLETE row with a recorded path, so that path skips hashing while
        // every other candidate is still hashed.
        val reviveComplete = !(state == AssetState.COMPLETE && asset.filePath != null)
        val recoverable = candidates.firstOrNull { path ->
            val force = reviveComplete || path != asset.filePath
            try {
                storage.size(path) == asset.byteSize &&
                    storage.read(path, 0L, 1).size == 1 &&
                    (!force ||
                        Hashing.sha256OfRange(
                            storage,
                            path,
                            0L,
                            asset.byteSize
                        ).toBase64() == asset.sha256)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not mistaken for an unreadable path.
                throw e
            } catch (e: Exception) {
                false
            }
        }
        if (recoverable != null) {
            if (reviveComplete || recoverable != asset.filePath) {
                // Counted only when the store reports a change.
                if (store.reconcileAssetSource(asset, recoverable, true, now)) restored += 1
            }
            continue
        }
        val removed = runCatching {
            locator?.removedByOwner(asset) ?: false
        }.getOrDefault(false)
        if (removed) {
            if (store.removeAssetSource(asset, now)) removedByOwner += 1
        } else if (state != AssetState.UNAVAILABLE) {
            // Marks the source as not usable, keeping the recorded path or else the first
            // candidate, which exists because empty lists were skipped above.
            store.reconcileAssetSource(
                asset,
                asset.filePath ?: candidates.first(),
                false,
                now
            )
        }
    }
    return SourceReconciliationResult(restored, removedByOwner)
}
