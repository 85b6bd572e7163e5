/*
 * Writes a trimmed, length-capped action to each distinct clip key; when retainUnboundScalar
 * returns false, the review row is rewritten and the action field is marked dirty.
 */
package video.pose.app.album

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun RoomClipReviews.setActionBody(action: String, keys: List<ClipKey>) {
        val value = action.trim().take(RoomClipReviews.MAX_ACTION)
        keys.distinct().forEach { key ->
            val timeValue = value.takeIf(String::isNotEmpty)?.let(::JsonPrimitive) ?: JsonNull
            if (!retainUnboundScalar(key, "action", timeValue)) {
                val existing = dao.review(owner, key.sessionId, key.runId)
                dao.putReview(ClipReviewRow(owner, key.sessionId, key.runId,
                    existing?.favorite ?: false,
                    existing?.note ?: "", value))
                db.clipMetadataDao().markDirty(owner, key, "action")
            }
        }
    }
