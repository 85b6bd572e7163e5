/*
 * Starts one async child per asset inside a coroutineScope. Each child reads the verified original
 * and streams it into authority.files under preparation.cacheId, and the results are awaited in
 * batch order.
 */
package video.pose.app.album.review

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import video.pose.app.album.ReviewCacheFiles
import video.pose.app.media.playback.VerifiedOriginalByteReader
import video.pose.core.media.ReplayAsset

/**
 * Copies the verified original bytes of every asset in [batch] into the review cache. Copies overlap;
 * an asset whose original is unavailable fails the whole batch.
 */
internal suspend fun copyWrittenBatch(batch: List<ReplayAsset>, verifiedReader: VerifiedOriginalByteReader, authority: ReviewCacheAuthority, preparation: ReviewCacheCopyRow, caller: CoroutineContext, active: ReviewReadAttempt): List<ReviewCacheFiles.Written> = coroutineScope {
    // Both map passes run eagerly, so every copy is launched before any is awaited, and the
    // returned list keeps batch order; an empty batch yields an empty list.
    batch
        .map { asset ->
            async {
                // Throwing inside async fails the enclosing coroutineScope, which cancels the
                // sibling copies and rethrows the failure to the caller.
                val original = verifiedReader.read(asset, VerifiedOriginalByteReader.ReadMode.COS_ONLY) ?: throw ReviewCacheAuthority.Failure(ReviewReadFailure.UNAVAILABLE)
                // The use block closes the original after the write returns or throws; the file id
                // is derived from the asset id, so the same asset maps to the same file.
                original.use { verified ->
                    authority.files.write(
                        cacheId = preparation.cacheId,
                        fileId = ReviewCacheAuthority.hash("asset:${asset.assetId}"),
                        current = { writeAllowed(authority, caller, active) },
                    ) { output ->
                        val buffer = ByteArray(65536)
                        var offset = 0
                        // Copies in 65536-byte chunks: a 150000-byte original goes over as 65536,
                        // 65536 and 18928 bytes, advancing offset by the count that copyTo
                        // returns.
                        while (offset < verified.size) {
                            val count = verified.copyTo(offset, buffer, 0, minOf(buffer.size, verified.size - offset))
                            output.write(buffer, 0, count)
                            offset += count
                        }
                    }
                }
            }
        }.map { it.await() }
}
