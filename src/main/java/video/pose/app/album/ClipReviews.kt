package video.pose.app.album

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Clip review repository for the album UI.
 */
interface ClipReviews {

    /** Review state by clip key. */
    val reviews: StateFlow<Map<ClipKey, ClipReview>>

    /** Editor state by clip key. */
    val noteEditors: StateFlow<Map<ClipKey, ClipNoteEditor>> get() = NoNoteEditors

    /** Set favorite for [keys]. */
    suspend fun setFavorite(keys: List<ClipKey>, favorite: Boolean)

    /** Set [action] for [keys]. */
    suspend fun setAction(keys: List<ClipKey>, action: String)

    /** Save the note body for [key]. */
    suspend fun saveNote(key: ClipKey, note: String)

    /** Add a mark at stream PTS [sourcePtsUs] and return its id. */
    suspend fun addMark(key: ClipKey, cameraId: String, streamId: String, sourcePtsUs: Long, text: String): String

    /** Save one mark's text. */
    suspend fun saveMarkText(key: ClipKey, id: String, text: String)

    /** Remove one mark. */
    suspend fun removeMark(key: ClipKey, id: String)

    /** Clear the review for [key]. */
    suspend fun clear(key: ClipKey)
}

/**
 * Default for implementations without note editors: one shared flow that only ever holds the empty
 * map. It is private and typed as StateFlow, so callers cannot push values into it.
 */
private val NoNoteEditors: StateFlow<Map<ClipKey, ClipNoteEditor>> = MutableStateFlow(emptyMap())
