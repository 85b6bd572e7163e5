package video.pose.app.ui.album

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density

/** 水平线输入的入参：状态引用 + 读取块。 */
class MarkLevelInput(
    val state: MarkLevelEditorState,
    val draft: () -> MarkDraft?,
    val enabled: () -> Boolean,
    val rect: () -> ContentRect,
    val scale: () -> Float,
    val density: Density,
    val toContent: (Offset) -> Pair<Int, Int>,
    val onDraft: (MarkDraft) -> Unit,
)
