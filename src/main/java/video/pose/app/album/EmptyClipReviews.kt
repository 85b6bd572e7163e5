/*
 * Provides a ClipReviews that does nothing: reviews stays an empty map, every write is ignored,
 * and addMark stores nothing and returns an empty string.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object EmptyClipReviews : ClipReviews {
    override val reviews: StateFlow<Map<ClipKey, ClipReview>> = MutableStateFlow(emptyMap())
    override suspend fun setFavorite(keys: List<ClipKey>, favorite: Boolean) = Unit
    override suspend fun saveNote(key: ClipKey, note: String) = Unit
    override suspend fun setAction(keys: List<ClipKey>, action: String) = Unit
    override suspend fun addMark(
        key: ClipKey,
        cameraId: String,
        streamId: String,
        sourcePtsUs: Long,
        text: String
    ): String = ""
    override suspend fun saveMarkText(key: ClipKey, id: String, text: String) = Unit
    override suspend fun removeMark(key: ClipKey, id: String) = Unit
    override suspend fun clear(key: ClipKey) = Unit
}
