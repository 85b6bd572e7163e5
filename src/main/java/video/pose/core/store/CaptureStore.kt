/*
 * Declares the suspending storage contract for media assets and captures: list, look up by id,
 * filter by capture or session, and upsert, plus functional updates and asset-source
 * reconciliation that report their outcome.
 */
package video.pose.core.store

import video.pose.core.model.Capture
import video.pose.core.model.MediaAsset

interface CaptureStore {
    suspend fun assets(): List<MediaAsset>
    suspend fun assetsForCapture(captureId: String): List<MediaAsset>
    suspend fun asset(assetId: String): MediaAsset?
    suspend fun upsertAsset(asset: MediaAsset)
    suspend fun captures(): List<Capture>
    suspend fun capture(captureId: String): Capture?
    suspend fun capturesForSession(sessionId: String): List<Capture>
    suspend fun upsertCapture(capture: Capture)
    /**
     * The transform maps the stored Capture to its replacement, and the result is nullable, so
     * callers must handle a null return.
     */
    suspend fun updateCapture(captureId: String, transform: (Capture) -> Capture): Capture?
    suspend fun mergeCapture(captureId: String, fresh: () -> Capture?, transform: (Capture) -> Capture?): Capture?
    suspend fun reconcileAssetSource(expected: MediaAsset, path: String, available: Boolean, now: Long): Boolean
    suspend fun removeAssetSource(expected: MediaAsset, now: Long): Boolean
}
