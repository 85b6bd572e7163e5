package video.pose.app.ui.album.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import video.pose.app.album.ClipKey
import video.pose.app.album.TrimKey

/**
 * A bounded stack of frame edits, each anchoring to the key's token.
 *
 * Entries live in Compose state, so every push/pop triggers recomposition. Entries of
 * different keys stay independent: dropping one key's entries leaves the others in place.
 */
class FrameUndo(private val max: Int = UNDO_MAX) {

    /** Newest last. */
    private var stack by mutableStateOf(emptyList<FrameEdit>())

    /** Newest edit for [key] (or any key when null). */
    fun peek(key: TrimKey? = null): FrameEdit? = stack.findLast { key == null || it.key == key }

    fun canUndo(key: TrimKey? = null): Boolean = stack.any { key == null || it.key == key }

    fun pop(key: TrimKey? = null): FrameEdit? {
        val i = stack.indexOfLast { key == null || it.key == key }
        if (i < 0) return null
        // Only the matched entry is removed; newer entries of other keys stay where they are.
        return stack[i].also { stack = stack.filterIndexed { index, _ -> index != i } }
    }

    fun push(edit: FrameEdit, mergeMs: Long = 0L) {
        val last = stack.lastOrNull()
        // Consecutive non-fill edits of one key within [mergeMs] that chain on the previous
        // entry's token merge into a single entry; a merge that restores the original frame
        // drops the entry. Fill edits never merge.
        if (!edit.fill && last != null && !last.fill && mergeMs > 0L
            && last.key == edit.key && edit.prevToken == last.token
            && edit.at - last.at <= mergeMs) {
            // The merged entry keeps the first edit's before and prevToken, so one undo returns to
            // the frame before the whole run.
            val merged = last.copy(after = edit.after, token = edit.token, at = edit.at)
            // A run that ends on its starting frame leaves nothing to undo, so the entry is
            // dropped instead of kept.
            // Older entries of the key that pointed at the run's prior token now point at its
            // final token.
            val prev = last.prevToken
            stack = if (merged.before.sameFrame(merged.after)) stack.dropLast(1).map {
                if (prev != null && it.key == edit.key && it.token == prev) it.copy(token = edit.token) else it
            }
            else stack.dropLast(1) + merged
            return
        }
        // Once the stack exceeds max, the oldest entries fall off; with 50, a 51st push drops the
        // first.
        stack = (stack + edit).takeLast(max)
    }

    /** After an undo, re-points entries of the same key whose token was the undone edit's
     *  previous token to the [token] the undo wrote. */
    fun retarget(edit: FrameEdit, token: String) {
        val prev = edit.prevToken ?: return   // the undone edit didn't base on a predecessor
        stack = stack.map {
            if (it.key == edit.key && it.token == prev) it.copy(token = token) else it
        }
    }

    /** Removes every entry of [key]. */
    fun dropItem(key: TrimKey) {
        stack = stack.filterNot { it.key == key }
    }

    fun clear(clip: ClipKey? = null) {
        // With a clip, only entries whose key belongs to that clip are removed.
        stack = if (clip == null) emptyList() else stack.filterNot { it.key.clip == clip }
    }

    val size: Int get() = stack.size
}
