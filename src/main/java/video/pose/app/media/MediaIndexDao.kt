/*
 * Declares the storage operations for a media index covering streams, tracks, stored assets and
 * their timing, recovery cursors, original-upload intents and codec capability records. Almost
 * every operation is a suspend function, so callers invoke it from a coroutine;
 * originalUploadCounts and unverifiedUploadStreams instead return a Flow that callers collect to
 * observe changing results. Many queries take an exclusive-looking cursor value plus a limit, so
 * large result sets can be read in bounded batches by feeding the last value seen back into the
 * next call.
 */
package video.pose.app.media

import kotlinx.coroutines.flow.Flow

internal interface MediaIndexDao {
    suspend fun insertStream(row: MediaStreamRow)
    /**
     * The end time and end reason are nullable, so a stream can be ended with a status alone; the
     * Int result is returned to the caller for checking.
     */
    suspend fun endStream(streamId: String, status: String, endedElapsedMs: Long?, endReason: String?): Int
    suspend fun insertTrack(row: MediaTrackRow)
    /**
     * Unlike insertStream and insertTrack, inserting an asset hands back a Long to the caller.
     */
    suspend fun insertAsset(row: MediaAssetRow): Long
    suspend fun deleteAssetByAssetId(assetId: String): Int
    suspend fun insertAssetTiming(row: MediaAssetTimingRow)
    suspend fun sealedWithoutRuns(camera: String): List<MediaStreamRow>
    /**
     * Selects a camera's assets inside a window of capture ordinals, bounded below by afterOrdinal
     * and above by throughOrdinal, capped at limit rows per call.
     */
    suspend fun stagedAssets(cameraId: String, afterOrdinal: Long, throughOrdinal: Long, limit: Int): List<MediaAssetRow>
    /** An empty [after] starts from the beginning. */
    suspend fun retentionCandidates(camera: String, after: String = ""): List<MediaStreamRow>
    suspend fun startupWritingStreams(cameraId: String, limit: Int): List<MediaStreamRow>
    suspend fun verifySealedAsset(assetId: String): Int
    suspend fun finalizeStagedAsset(assetId: String): Int
    suspend fun retiredWithoutRuns(camera: String): List<MediaStreamRow>
    /**
     * Reads one track's parts past afterPart, at most limit rows, so a caller can walk a track
     * part by part in batches.
     */
    suspend fun parts(streamId: String, trackId: Int, afterPart: Long, limit: Int): List<MediaAssetRow>
    /**
     * Restricts to sealed parts between two sequence numbers, again capped by limit.
     */
    suspend fun sealedParts(streamId: String, trackId: Int, fromSeq: Long, throughSeq: Long, limit: Int): List<MediaAssetRow>
    /**
     * Selects sealed parts by a microsecond position rather than a sequence number.
     */
    suspend fun sealedPartsReaching(streamId: String, trackId: Int, fromUs: Long, limit: Int): List<MediaAssetRow>
    suspend fun evictStream(streamId: String): Int
    /**
     * A nullable result lets the caller tell "no sealed part before this point" apart from a real
     * sequence number.
     */
    suspend fun lastSealedPart(streamId: String, trackId: Int, before: Long): Long?
    suspend fun firstPublishedPart(streamId: String, trackId: Int): StreamPartTime?
    suspend fun lastPublishedPart(streamId: String, trackId: Int): StreamPartTime?
    suspend fun partCount(streamId: String, trackId: Int): Int
    suspend fun assetTiming(assetId: String): MediaAssetTimingRow?
    suspend fun admitOriginalSource(assetId: String): Int
    /**
     * Acts on every recovery cursor whose key matches the given prefix rather than on a single
     * camera.
     */
    suspend fun ageRecoveryCursors(prefix: String)
    suspend fun allAssetsForStream(streamId: String): List<MediaAssetRow>
    suspend fun assetByAssetId(assetId: String): MediaAssetRow?
    suspend fun assetByRelativePath(path: String): MediaAssetRow?
    suspend fun assetCountForStream(streamId: String): Int
    /**
     * Pages asset ids of one stream using a string cursor and a limit.
     */
    suspend fun assetIdsForStream(streamId: String, after: String, limit: Int): List<String>
    /**
     * Returns asset paths lying between two string bounds.
     */
    suspend fun assetPathsInRange(lo: String, hi: String): List<String>
    suspend fun attentionOriginals(afterOrdinal: Long, limit: Int): List<AttentionOriginalRow>
    /**
     * Looks up a capability record by build fingerprint, app version, MIME type and spec key
     * together; null means no record matches all four.
     */
    suspend fun capability(buildFingerprint: String, appVersionCode: Long, mime: String, specKey: String): CodecCapabilityRow?
    suspend fun deleteRecoveryCursor(cameraId: String)
    /**
     * Deletes prefix-matched recovery cursors, limited by the atLeast threshold.
     */
    suspend fun deleteRecoveryCursors(prefix: String, atLeast: Long)
    suspend fun insertOriginalUploadIntent(row: OriginalUploadIntentRow)
    suspend fun insertStreamTimingFinal(row: MediaStreamTimingFinalRow): Long
    suspend fun insertStreamTimingInvalid(row: MediaStreamTimingInvalidRow): Long
    suspend fun insertStreamTimingInvalidAck(row: MediaStreamTimingInvalidAckRow): Long
    /**
     * Not a suspend function; the returned Flow is collected to follow upload counts as they
     * change.
     */
    fun originalUploadCounts(): Flow<OriginalUploadCounts>
    suspend fun originalUploadIntent(assetId: String): OriginalUploadIntentRow?
    suspend fun partTimings(streamId: String, trackId: Int, afterPart: Long, limit: Int): List<PartTimingRow>
    suspend fun pathStates(paths: List<String>): List<AssetPathState>
    suspend fun pendingOriginalUploads(afterOrdinal: Long, limit: Int): List<PendingOriginalUploadRow>
    suspend fun putRecoveryCursor(row: MediaRecoveryCursorRow)
    suspend fun recoveryCursor(cameraId: String): MediaRecoveryCursorRow?
    suspend fun runnableOriginalIds(limit: Int): List<String>
    suspend fun stream(streamId: String): MediaStreamRow?
    suspend fun streamInitStates(streamId: String): List<StreamPartState>
    suspend fun streamOfExecution(cameraId: String, executionId: Long): MediaStreamRow?
    suspend fun streamPartStates(streamId: String, trackId: Int): List<StreamPartState>
    suspend fun streamTimingFinal(streamId: String): MediaStreamTimingFinalRow?
    suspend fun streamTimingInvalid(streamId: String): MediaStreamTimingInvalidRow?
    suspend fun streamTimingInvalidAck(streamId: String): MediaStreamTimingInvalidAckRow?
    suspend fun streamTimingInvalidAckCount(): Long
    suspend fun streamTrackParts(streamId: String): List<StreamTrackParts>
    suspend fun track(streamId: String, trackId: Int): MediaTrackRow?
    suspend fun tracks(streamId: String): List<MediaTrackRow>
    /**
     * Pages timing-invalid rows that lack an acknowledgement, using a string cursor and a limit.
     */
    suspend fun unacknowledgedStreamTimingInvalids(after: String, limit: Int): List<MediaStreamTimingInvalidRow>
    suspend fun unfinishedStreams(cameraId: String): List<MediaStreamRow>
    suspend fun unreceiptedAssetCountForStream(streamId: String): Int
    suspend fun untrustedAssetCount(streamId: String, reason: String): Int
    /**
     * Emits lists of stream ids as a Flow for callers that watch streams with unverified uploads.
     */
    fun unverifiedUploadStreams(): Flow<List<String>>
    /** Applies only while the stored revision still equals [expectedRevision]; returns the number of rows changed. */
    suspend fun updateOriginalUploadIntent(assetId: String, expectedRevision: Long, revision: Long, state: String,
        attempt: Long, expectedCrc64: String?, lastError: String?, receiptId: String?, receiptOwner: String?,
        receiptIdentityDigest: String?, receiptObjectKey: String?, receiptCrc64: String?, receiptVerifiedBy: String?,
        receiptVerifiedAtMs: Long?, location: String?, receiptLocation: String?, receiptEtag: String?): Int
    /**
     * Writes a capability row, the counterpart of the capability lookup above.
     */
    suspend fun upsertCapability(row: CodecCapabilityRow)
}
