package video.pose.app.ui.album.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import video.pose.app.album.ClipKey
import video.pose.app.album.TrimKey
import java.util.concurrent.CancellationException
import video.pose.app.album.ClipFrame
import video.pose.app.ui.t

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

/** Maximum number of entries kept by a [FrameUndo]. */
internal const val UNDO_MAX = 50

// Frames are compared in their canonical form.
internal fun ClipFrame?.sameFrame(other: ClipFrame?): Boolean = this?.canonical() == other?.canonical()

/**
 * Applies [op] to the frame stored for [key] through [FrameStore.mutate].
 *
 * Outcomes:
 *  - the result equals [effective] of the current frame: [onNoOp] runs, nothing is written
 *    and [ApplyResult.NotWritten] is returned (also when the store yields no receipt).
 *  - the write is not owned, has no token, or left the frame unchanged:
 *    [ApplyResult.WrittenUnowned].
 *  - otherwise a [FrameEdit] is pushed onto [undo] (merging within [mergeMs]) and returned
 *    in [ApplyResult.Written].
 */
internal suspend fun applyFrameEdit(
    undo: FrameUndo,
    store: FrameStore,
    key: TrimKey,
    op: (ClipFrame?) -> ClipFrame?,
    at: Long = System.currentTimeMillis(),
    mergeMs: Long = 0L,
    fill: Boolean = false,
    effective: (ClipFrame?) -> ClipFrame? = { it },
    onNoOp: () -> Unit = {},
): ApplyResult {
    val r = store.mutate(key) { current ->
        val next = op(current.value)
        // The result is compared with effective(current), not the raw frame; returning null tells
        // mutate to write nothing.
        if (effective(current.value).sameFrame(next)) { onNoOp(); null } else FrameWrite(next)
    } ?: return ApplyResult.NotWritten
    val token = r.token
    // Without ownership or a token, undo could not later prove the stored frame is still this
    // write, so nothing is recorded.
    if (!r.owned || token == null) return ApplyResult.WrittenUnowned
    // No net change: nothing to restore, so no undo entry.
    if (r.before.sameFrame(r.after)) {
        return ApplyResult.WrittenUnowned
    }
    val edit = FrameEdit(key, r.before, r.after, token, r.replaced, at, fill)
    undo.push(edit, mergeMs)
    return ApplyResult.Written(edit)
}

/**
 * Undoes the most recent edit ([key] = only that item's edits). The undo is refused as a
 * conflict when the stored token is no longer the edit's token; the key's entries are then
 * dropped.
 */
internal suspend fun undoFrameEdit(
    undo: FrameUndo,
    store: FrameStore,
    key: TrimKey? = null,
): Pair<UndoResult, FrameEdit?> {
    val edit = undo.peek(key) ?: return UndoResult.EMPTY to null
    try {
        // Refreshing first lets the token check below see the latest stored token.
        store.refresh(edit.key)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled coroutine is not reported as a failed undo.
        throw e
    } catch (e: Exception) {
        // A failed refresh is not fatal: mutate below still checks the token.
    }
    // Set inside the op because a null receipt alone can't tell a conflict from a failure.
    var conflict = false
    val r = try {
        store.mutate(edit.key) { current ->
            if (current.mine != edit.token) { conflict = true; null }
            else FrameWrite(edit.before)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return UndoResult.FAILED to edit
    }
    // Every entry of this key chains on a token that is no longer stored, so none of them can
    // apply.
    if (conflict) { undo.dropItem(edit.key); return UndoResult.CONFLICT to edit }
    if (r == null) return UndoResult.FAILED to edit
    val restored = r.token
    if (!r.owned || restored == null) {
        undo.dropItem(edit.key)
        return UndoResult.UNDONE_UNOWNED to edit
    }
    // The peeked edit is also the newest entry of its own key, so this removes exactly that edit.
    undo.pop(edit.key)
    val older = undo.peek(edit.key)
    if (older != null && (edit.prevToken == null || older.token != edit.prevToken)) {
        // The older entry does not chain on the undone edit, so it no longer applies.
        undo.dropItem(edit.key)
    } else {
        // Older entries chained on prevToken now point at the token the undo wrote, so the next
        // undo passes the check.
        undo.retarget(edit, restored)
    }
    return UndoResult.UNDONE to edit
}

/**
 * What the Tools undo button acts on: the drawing while it has strokes, otherwise the frame
 * edit when one can be undone.
 */
internal fun toolsUndoTarget(drawingHasStrokes: Boolean, frameCanUndo: Boolean): ToolsUndoTarget =
    when {
        // Drawing strokes take precedence over frame edits.
        drawingHasStrokes -> ToolsUndoTarget.DRAWING
        frameCanUndo -> ToolsUndoTarget.FRAME
        else -> ToolsUndoTarget.NONE
    }

internal fun frameUndoConflictText(): String = t(
    "Can't undo: someone changed the video frame since. Their change stays.",
    "无法撤销：有人已更改视频画面，保留其更改。",
)

internal fun frameUndoneText(): String = t(
    "Video frame change undone",
    "已撤销视频画面更改",
)
