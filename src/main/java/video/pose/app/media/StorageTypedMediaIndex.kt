/*
 * Sends the five writing calls of a MediaIndexStore through typed, so a failure whose causal chain
 * holds an SQLiteFullException reaches callers as IndexDatabaseFullException. Coroutine
 * cancellation is rethrown before that check and is never converted.
 */
package video.pose.app.media

import android.database.sqlite.SQLiteFullException
import java.util.concurrent.CancellationException
import video.pose.core.media.IndexDatabaseFullException
import video.pose.core.media.MediaIndexStore
import video.pose.core.media.SealedAsset
import video.pose.core.media.StreamDescriptor
import video.pose.core.media.StreamStatus
import video.pose.core.media.TrackDescriptor

/**
 * Wraps the media index so that a full index database (SQLiteFullException in
 * the causal chain) surfaces as the typed [IndexDatabaseFullException] on the
 * writing paths, parallel to [StorageTypedAssetWriter].
 */
class StorageTypedMediaIndex(
    private val delegate: MediaIndexStore,
) : MediaIndexStore {

    override suspend fun openStream(descriptor: StreamDescriptor) = typed { delegate.openStream(descriptor) }
    override suspend fun putTrack(track: TrackDescriptor) = typed { delegate.putTrack(track) }
    override suspend fun stage(asset: SealedAsset): Long = typed { delegate.stage(asset) }
    override suspend fun seal(asset: SealedAsset): Long = typed { delegate.seal(asset) }
    override suspend fun endStream(id: String, st: StreamStatus, endMs: Long?, reason: String?) =
        typed { delegate.endStream(id, st, endMs, reason) }

    // Reads pass through untouched.
    override suspend fun assets(streamId: String, trackId: Int, afterPart: Long, limit: Int) =
        delegate.assets(streamId, trackId, afterPart, limit)

    override suspend fun unfinishedStreams(cameraId: String) = delegate.unfinishedStreams(cameraId)

    /**
     * Being inline lets each suspending override call its delegate's suspend functions inside the
     * lambda, since the block is copied into the caller's body.
     */
    private inline fun <T> typed(block: () -> T): T {
        try {
            return block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (e.causes().any { it is SQLiteFullException }) {
                // The original exception is kept as the cause.
                throw IndexDatabaseFullException("the index database is full", e)
            }
            // Any other failure is rethrown unchanged.
            throw e
        }
    }
}
