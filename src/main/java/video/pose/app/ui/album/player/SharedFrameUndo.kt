/*
 * Keeps a bounded stack of frame edits, each tied to the write id that produced it. Undo pops the
 * newest edit and hands it back only while its key still carries that write id; otherwise it wipes
 * the whole history.
 */
package video.pose.app.ui.album.player

import video.pose.app.album.ClipFrame
import video.pose.app.album.TrimKey

class SharedFrameUndo(private val limit: Int = 30) {
    private val edits = ArrayDeque<Edit>()

    val size: Int get() = edits.size
    val canUndo: Boolean get() = edits.isNotEmpty()

    fun record(
        key: TrimKey,
        before: ClipFrame?,
        after: ClipFrame?,
        writeId: Long?,
    ) {
        val b = before?.canonical()
        val a = after?.canonical()
        // Edits without a write id are dropped, because undo has nothing to check them against.
        val id = writeId ?: return
        if (b == a) return
        edits.addLast(Edit(key, b, a, id))
        // Once more than limit edits are held, the oldest are evicted first.
        while (edits.size > limit) edits.removeFirst()
    }

    fun undo(currentId: (TrimKey) -> Long?): Result {
        val last = edits.removeLastOrNull() ?: return Result.Empty
        // A mismatch means the key was written again since this edit, so the history is cleared.
        if (currentId(last.key) != last.writeId) {
            edits.clear()
            return Result.Conflict
        }
        return Result.Apply(last)
    }

    fun peekKey(): TrimKey? = edits.lastOrNull()?.key

    fun restore(edit: Edit) {
        edits.addLast(edit)
    }

    fun clear() {
        edits.clear()
    }

    data class Edit(
        val key: TrimKey,
        val before: ClipFrame?,
        val after: ClipFrame?,
        val writeId: Long,
    )

    sealed interface Result {
        data class Apply(val edit: Edit) : Result

        data object Empty : Result

        data object Conflict : Result
    }
}
