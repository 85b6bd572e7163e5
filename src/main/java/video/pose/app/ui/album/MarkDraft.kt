/*
 * Holds an immutable annotation draft made of a tool kind, an ordered list of shapes and text, and
 * every edit returns a new copy. stroke turns one drag, given as interleaved x,y points in 0..1000
 * content coordinates, into a shape for the current tool. It measures lengths in pixels relative
 * to the content rect's shorter side. add then appends the shape only when the existing drawing
 * accepts it.
 */
package video.pose.app.ui.album

import kotlin.math.hypot
import video.pose.app.album.MarkDrawing

/** 编辑中的标注草稿（用"形状列表"建模） */
data class MarkDraft(
    val kind: MarkKind = MarkKind.ARROW,
    val shapes: List<MarkDrawing.Shape> = emptyList(),
    val text: String = "",
) {
    /**
     * Null when there are no shapes, so an empty draft reads as having no drawing.
     */
    val drawing: MarkDrawing? get() = if (shapes.isEmpty()) null else MarkDrawing(shapes)

    fun add(shape: MarkDrawing.Shape?): MarkDraft {
        // A rejected stroke (null) or a shape the drawing refuses returns this same instance
        // unchanged.
        if (shape == null || !MarkDrawing(shapes).canAdd(shape)) return this
        return copy(shapes = shapes + shape)
    }

    /**
     * Drops the newest shape; on an empty list the result stays empty.
     */
    fun undo(): MarkDraft = copy(shapes = shapes.dropLast(1))

    /**
     * 把一笔拖拽点列按当前工具转成形状。null = 太短/无效。
     * [points] 交错归一化（0..1000）。
     * 长度阈值需要像素空间，所以乘上内容矩形，再按短边归一。
     */
    fun stroke(points: List<Int>, rect: ContentRect): MarkDrawing.Shape? {
        if (points.size < 2) return null
        val sx = points[0]
        val sy = points[1]
        val ex = points[points.size - 2]
        val ey = points[points.size - 1]
        // A zero-size rect gives no shape instead of dividing by zero.
        val short = rect.shorter.takeIf { it > 0f } ?: return null
        // 自起点到终点的跨度（按短边归一）
        val span = hypot((ex - sx) / 1000f * rect.width, (ey - sy) / 1000f * rect.height) / short
        // 拖拽中离起点最远的距离（画笔：原地乱晃的废笔）
        val width = (0 until points.size / 2).maxOf { i ->
            hypot((points[i * 2] - sx) / 1000f * rect.width, (points[i * 2 + 1] - sy) / 1000f * rect.height) / short
        }
        return when (kind) {
            // Example: on a 1000x500 rect the short side is 500, and a drag from (0,0) to (10,0)
            // spans 10 px, giving 0.02, which is at least 0.01, so the arrow is kept.
            MarkKind.ARROW -> if (span < MIN_STROKE) null else MarkDrawing.Shape.Arrow(sx, sy, ex, ey)
            MarkKind.LINE -> if (span < MIN_STROKE) null else MarkDrawing.Shape.Line(sx, sy, ex, ey)
            // 画笔要挪开一段才算（原地乱晃不存），抽稀后还要剩 ≥2 个点
            MarkKind.PEN -> {
                // Uses the farthest reach from the start, so a loop ending back at its start still
                // counts.
                if (width < MIN_STROKE) {
                    null
                } else {
                    val kept = MarkDrawing.decimate(points)
                    // Four ints are two points.
                    kept.takeIf { it.size >= 4 }?.let { MarkDrawing.Shape.Pen(it) }
                }
            }
            // Skips the length check; MarkLevels.fromDrag alone decides validity.
            MarkKind.LEVEL -> MarkLevels.fromDrag(sx, sy, ex, ey)
        }
    }

    companion object {
        /**
         * 短于短边这么多比例就算乱画。按内容短边算，缩放下不变。
         */
        const val MIN_STROKE = 0.01f
    }
}
