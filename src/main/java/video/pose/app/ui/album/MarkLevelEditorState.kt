/*
 * Keeps Compose snapshot state for up to two selected level-line indices into a draft's shapes,
 * plus a live preview shape and the index it replaces. tapLevel drives the selection. sync, run
 * when the draft or tool changes, drops indices that no longer point at level lines. shown and
 * firstShown let the canvas draw the preview in place of the stored shape being edited.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import video.pose.app.album.MarkDrawing

/**
 * 水平线编辑状态：已选的参考线（两槽）与编辑中的即时预览。
 */
class MarkLevelEditorState {
    /** 两槽已选的参考线下标。 */
    var first by mutableStateOf<Int?>(null)
    /**
     * These are positions in MarkDraft.shapes, so removing shapes can make them stale until sync
     * runs.
     */
    var second by mutableStateOf<Int?>(null)

    /** 编辑中的预览形状及其下标，不落草稿。 */
    var live by mutableStateOf<MarkDrawing.Shape?>(null)
    var editingIndex by mutableStateOf<Int?>(null)

    /** 再点第 1 槽取消全部；点别的线选为第 2 槽，再点取消第 2 槽。 */
    fun tapLevel(index: Int) {
        // Example: with first=2 and second unset, tapping 5 sets second=5, tapping 5 again clears
        // second, and tapping 2 clears both.
        when {
            first == null -> first = index
            first == index -> clearSelection()
            second == null || second != index -> second = index
            else -> second = null
        }
    }

    fun clearSelection() {
        first = null
        second = null
    }

    /** 非水平线档时清空选择与预览；否则丢掉已失效的下标。 */
    fun sync(draft: MarkDraft?) {
        // A null draft also takes this branch.
        if (draft?.kind != MarkKind.LEVEL) {
            clearSelection(); clearLive()
            return
        }
        val shapes = draft.shapes
        // The index must be in range and must still point at a level line.
        first?.let { if (it !in shapes.indices || !MarkLevels.isLevel(shapes[it])) first = null }
        second?.let { if (it !in shapes.indices || !MarkLevels.isLevel(shapes[it])) second = null }
    }

    /** 设置预览形状与被编辑的下标。 */
    fun show(shape: MarkDrawing.Shape?, index: Int?) {
        live = shape
        editingIndex = index
    }

    fun clearLive() {
        live = null
        editingIndex = null
    }

    /**
     * 喂给画布的形状：去掉正在编辑的那条；去掉后为空则为 null。
     */
    fun shown(draft: MarkDrawing?): MarkDrawing? {
        // When nothing is being edited, the draft is null or the index is out of range, the draft
        // passes through unchanged.
        val index = editingIndex ?: return draft
        val shapes = draft?.shapes ?: return draft
        if (index !in shapes.indices) return draft
        val rest = shapes.filterIndexed { i, _ -> i != index }
        return if (rest.isEmpty()) null else MarkDrawing(rest)
    }

    /** 第 1 槽的形状：正在编辑的那条取预览；不是水平线则为 null。 */
    fun firstShown(draft: MarkDraft?): MarkDrawing.Shape? {
        val index = first ?: return null
        val shapes = draft?.shapes ?: return null
        // The preview replaces the stored shape only when slot 1 is the one being edited.
        val shape = if (live != null && editingIndex == index) live else shapes.getOrNull(index)
        return shape?.takeIf { MarkLevels.isLevel(it) }
    }
}
