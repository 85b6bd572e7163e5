/*
 * Provides a CueCards with a permanently empty list; add returns an empty string and the other
 * calls do nothing.
 */
package video.pose.app.album

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object EmptyCueCards : CueCards {
    override val cards: StateFlow<List<CueCard>> = MutableStateFlow(emptyList())
    override suspend fun add(text: String, clip: ClipKey?, position: CuePosition?): String = ""
    override suspend fun setPinned(id: String, pinned: Boolean) = Unit
    override suspend fun setDone(id: String, done: Boolean) = Unit
    override suspend fun delete(id: String) = Unit
    override suspend fun restore(card: CueCard) = Unit
}
