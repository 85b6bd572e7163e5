/*
 * Sets the favorite flag for each distinct clip key; when retainUnboundScalar returns false, the
 * review row is rewritten and the favorite field is marked dirty.
 */
package video.pose.app.album

import kotlinx.serialization.json.JsonPrimitive

internal suspend fun RoomClipReviews.setFavoriteReviews(keys: List<ClipKey>, favorite: Boolean) {
        keys.distinct().forEach { key ->
            if (!retainUnboundScalar(key, "favorite", JsonPrimitive(favorite))) {
                val existing = dao.review(owner, key.sessionId, key.runId)
                // The existing note and action are kept, and a row that does not exist yet gets
                // empty strings for both.
                dao.putReview(ClipReviewRow(owner, key.sessionId, key.runId, favorite,
                    existing?.note ?: "", existing?.action ?: ""))
                db.clipMetadataDao().markDirty(owner, key, "favorite")
            }
        }
    }
