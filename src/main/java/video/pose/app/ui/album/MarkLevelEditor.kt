/*
 * Turns touches on a content canvas into level-mark edits and draws handles for the selected
 * levels. MarkCanvasInput builds a MarkLevelInput around the shared MarkLevelEditorState and keeps
 * that state in step with the draft. levelGesture hit-tests the first touch, then drags a live
 * preview shape. On release it commits the result through releaseDraft and onDraft. The editor
 * state carries the first and second selection indices, plus the live shape and its editing index.
 * The gesture writes that state through show and clearLive, and the handle drawing and delta label
 * read it back.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import video.pose.app.album.MarkDrawing
import video.pose.app.ui.theme.Pose

/**
 * remember has no keys, so the same editor state survives every recomposition at this call site.
 */
@Composable
internal fun rememberMarkLevelEditor(): MarkLevelEditorState = remember { MarkLevelEditorState() }

@Composable
internal fun MarkCanvasInput(
    modifier: Modifier,
    editor: MarkLevelEditorState,
    draft: () -> MarkDraft?,
    enabled: () -> Boolean,
    kind: () -> MarkKind,
    rect: () -> ContentRect,
    scale: () -> Float,
    toContent: (Offset) -> Pair<Int, Int>,
    onDraft: (MarkDraft) -> Unit,
    onMove: (List<Int>) -> Unit,
    onStroke: (List<Int>) -> Unit,
    onTransform: (scale: Float, pan: Offset, centroid: Offset) -> Unit,
    onDown: () -> Unit,
    admission: GestureAdmission? = null,
) {
    val density = LocalDensity.current
    // Keyed only on editor and density, so the lambdas captured here are the ones from the
    // composition that created it; later lambdas replace them only when editor or density changes.
    val level = remember(editor, density) {
        MarkLevelInput(editor, draft, enabled, rect, scale, density, toContent, onDraft)
    }
    // The draft is read during composition, and the effect below restarts only when its kind or
    // shapes differ by equality; other draft changes do not trigger sync.
    val shown = draft()
    val kindKey = shown?.kind
    val shapesKey = shown?.shapes
    // 草稿的种类或图形变了就同步编辑状态。
    LaunchedEffect(kindKey, shapesKey) {
        editor.sync(shown)
    }
    Box(
        modifier = modifier.markInput(
            kind, toContent, onMove, onStroke, onTransform, onDown, level = level, admission = admission,
        ),
    )
}

// 水平仪手势：命中线身/端点/复制钮时拖动预览，未命中时拖出新水平仪；两指以上交给 onTransform，松手时提交草稿。
internal suspend fun AwaitPointerEventScope.levelGesture(
    input: MarkLevelInput,
    down: PointerInputChange,
    onTransform: (scale: Float, pan: Offset, centroid: Offset) -> Unit,
    watch: GestureWatch? = null,
) {
    // True only when a watch is given and its sample returns false; both the release path and the
    // move path then drop the preview.
    fun void() = watch != null && !watch.sample()

    val state = input.state
    // With editing disabled or no draft, every event is swallowed until all pointers lift, so no
    // other handler reacts to this gesture.
    if (!input.enabled()) {
        consumeGesture()
        return
    }
    val base = input.draft()
    if (base == null) {
        consumeGesture()
        return
    }
    val rect = input.rect()
    // A non-positive view scale falls back to 1. The hit slop is density divided by the scale, for
    // example density 3 at scale 2 gives 1.5 content units.
    val contentScale = input.scale().takeIf { it > 0f } ?: 1f
    val hitSlop = input.density.density / contentScale
    val start = input.toContent(down.position)
    // The current first selection is passed to the hit test along with the touch point in content
    // coordinates.
    val hit = MarkLevels.hit(base.shapes, state.first, start.first, start.second, rect, hitSlop)
    val part = hit?.part
    val target = hit?.index ?: -1
    // A miss starts a new level, so any existing selection is dropped first.
    if (part == null) state.clearSelection()
    // Null on a miss, an out-of-range index or a shape that is not a level; the branches below
    // then keep live unchanged or null.
    val targetLevel = if (hit != null) base.shapes.getOrNull(target)?.takeIf(MarkLevels::isLevel) else null
    // A miss seeds a new level at the touch point, COPY seeds a parallel copy and any other part
    // starts from the target itself.
    var live: MarkDrawing.Shape? = when (part) {
        null -> MarkLevels.newLevel(start.first, start.second)
        MarkLevels.Part.COPY -> targetLevel?.let(MarkLevels::parallelCopy)
        else -> targetLevel
    }
    // The editing index is passed only for parts that edit an existing shape in place; new levels
    // and copies are shown without replacing any slot.
    state.show(live, if (part != null && part != MarkLevels.Part.COPY) target else null)
    // Both flags are sticky: multi once a second pointer appears, moved once the touch slop is
    // passed.
    var multi = false
    var moved = false
    var event = awaitPointerEvent()
    while (true) {
        val pressed = event.changes.filter { it.pressed }
        if (pressed.isEmpty()) {
            // A gesture that ever went multi-touch, or a failed watch, ends without committing
            // anything.
            if (multi || void()) {
                state.clearLive()
                return
            }
            // 没拖过触发距离的轻点：线身轻点交给 tapLevel，端点轻点不改动。
            if (!moved && targetLevel != null &&
                (part == MarkLevels.Part.MOVE ||
                    part == MarkLevels.Part.FIRST_END || part == MarkLevels.Part.SECOND_END)
            ) {
                state.clearLive()
                if (part == MarkLevels.Part.MOVE) state.tapLevel(target)
                return
            }
            state.clearLive()
            val drawn = live ?: return
            // Enabled and the draft are read again at release, so changes made during the drag are
            // seen; a null result commits nothing.
            val fresh = MarkLevels.releaseDraft(input.enabled(), input.draft(), drawn, part, target) ?: return
            input.onDraft(fresh)
            // 新画或复制出的水平仪成为选中的第一根。
            if (part == null || part == MarkLevels.Part.COPY) {
                state.first = fresh.shapes.lastIndex
                state.second = null
            }
            return
        }
        // A failed watch mid-gesture drops the preview and consumes this event and every later one
        // until all pointers lift.
        if (void()) {
            state.clearLive()
            event.changes.forEach { it.consume() }
            consumeGesture()
            return
        }
        // Every event with two or more pointers forwards zoom, pan and centroid, and the preview
        // stays cleared.
        if (pressed.size > 1) {
            multi = true
            state.clearLive()
            onTransform(event.calculateZoom(), event.calculatePan(), event.calculateCentroid())
        } else if (!multi) {
            val change = pressed[0]
            // Slop is measured in screen pixels from the first down position, not from the
            // previous event.
            if (!moved) moved = (change.position - down.position).getDistance() > viewConfiguration.touchSlop
            if (moved) {
                val at = input.toContent(change.position)
                // Each frame rebuilds the shape from the original target and start point, so
                // offsets never accumulate. If targetLevel is null, the previous live shape is
                // kept.
                live = when (part) {
                    null -> MarkLevels.fromDrag(start.first, start.second, at.first, at.second)
                    MarkLevels.Part.COPY -> targetLevel?.let { MarkLevels.copyAt(it, at.first, at.second) } ?: live
                    MarkLevels.Part.FIRST_END ->
                        targetLevel?.let { MarkLevels.tilt(it, 0, at.first, at.second, rect.width, rect.height) } ?: live
                    MarkLevels.Part.SECOND_END ->
                        targetLevel?.let { MarkLevels.tilt(it, 1, at.first, at.second, rect.width, rect.height) } ?: live
                    MarkLevels.Part.MOVE -> targetLevel?.let {
                        MarkLevels.moved(it, at.first - start.first, at.second - start.second)
                    } ?: live
                }
                // Dragging the body of a level that is not the first selection makes it the only
                // selection.
                if (part == MarkLevels.Part.MOVE && target >= 0 && state.first != target) {
                    state.first = target
                    state.second = null
                }
                state.show(live, if (part != null && part != MarkLevels.Part.COPY) target else null)
            }
        }
        // Consuming every change keeps other pointer handlers from acting on this gesture.
        event.changes.forEach { it.consume() }
        event = awaitPointerEvent()
    }
}

internal suspend fun AwaitPointerEventScope.consumeGesture() {
    // The next event is always awaited first, then consumed in a loop until no pointer is pressed.
    var event = awaitPointerEvent()
    while (event.changes.any { it.pressed }) {
        event.changes.forEach { it.consume() }
        event = awaitPointerEvent()
    }
}

@Composable
internal fun MarkLevelHandles(
    draft: MarkDraft?,
    editor: MarkLevelEditorState,
    rect: ContentRect,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
    mirrorTurn: Float? = null,
) {
    // Nothing is drawn until a first level is selected.
    if (editor.first == null) return
    val measurer = rememberTextMeasurer()
    val accent = Pose.primary
    Canvas(modifier = modifier) {
        drawLevelHandles(draft, editor, rect, scale, accent, measurer, mirrorTurn)
    }
}

// 两根选中水平仪之间的 Δ 标签（文本与位置）；缺任一根时返回 null。
internal fun levelDeltaLabel(
    draft: MarkDraft?,
    editor: MarkLevelEditorState,
    rect: ContentRect,
    scale: Float,
    mirrorTurn: Float?,
): LevelDeltaLabel? {
    val first = editor.first ?: return null
    val second = editor.second ?: return null
    val shapes = draft?.shapes ?: return null
    val shown = shapes.toMutableList()
    // Both selection indices must fall inside the draft's shapes, or no label is made.
    if (first !in shown.indices || second !in shown.indices) return null
    val editingIndex = editor.editingIndex
    val liveShape = editor.live
    // The live preview replaces its slot in a copy of the shapes, so the label follows the drag
    // before it is committed.
    if (editingIndex != null && liveShape != null && editingIndex in shown.indices) {
        shown[editingIndex] = liveShape
    }
    // The content scale is the inverse of the view scale, for example view scale 2 gives 0.5; a
    // non-positive scale gives 1.
    val contentScale = if (scale > 0f) 1f / scale else 1f
    // 每根水平仪标签的滑移量，用来给 Δ 标签定位。
    val slides = MarkLevels.labelSlides(shown, rect.width, rect.height, contentScale)
    val a = shown[first]
    val b = shown[second]
    val text = MarkLevels.deltaText(MarkLevels.delta(a, b, rect.width, rect.height))
    val anchor = MarkLevels.deltaAnchor(
        a,
        b,
        rect.width,
        rect.height,
        text,
        contentScale.toDouble(),
        slides.getOrElse(first) { 0.0 } to (slides.getOrNull(second) ?: 0.0),
    )
    // The anchor is relative to the content rect, so the rect's left and top shift it onto the
    // canvas.
    return LevelDeltaLabel(text, Offset(rect.left + anchor.x, rect.top + anchor.y), mirrorTurn)
}

private fun DrawScope.drawLevelHandles(
    draft: MarkDraft?,
    editor: MarkLevelEditorState,
    rect: ContentRect,
    scale: Float,
    accent: Color,
    measurer: TextMeasurer,
    mirrorTurn: Float?,
) {
    // Drawing stops here when firstShown yields no shape.
    val sel = editor.firstShown(draft) ?: return
    // One dp is divided by the view scale so handles keep their on-screen size when zoomed, for
    // example 3 px per dp at scale 1.5 gives 2.
    val dp = 1.dp.toPx() / scale
    val segs = MarkLevels.points(sel)
    // Points 0 and 1 give one end and points 2 and 3 give the other, each mapped into the rect by
    // pointOf.
    val a = MarkLevels.pointOf(segs[0], segs[1], rect)
    val b = MarkLevels.pointOf(segs[2], segs[3], rect)
    // 两端的端点钮。
    levelHandle(a, 11f * dp, dp, accent)
    levelHandle(b, 11f * dp, dp, accent)
    // 线身中点的白点。
    val mid = Offset((a.x + b.x) / 2f, (a.y + b.y) / 2f)
    drawCircle(Color.White.copy(alpha = 0.9f), radius = 5f * dp, center = mid)
    // 复制钮。
    copyHandle(MarkLevels.copyHandle(sel, rect, 42f * dp), dp, accent)
    // 第二根选中水平仪：空心端点钮，以及两根之间的 Δ 标签（描边两层再填白字）。
    val shapes = draft?.shapes ?: return
    // A second index that is out of range or not a level ends drawing after the first level's
    // handles.
    val sec = shapes.getOrNull(editor.second ?: -1)?.takeIf(MarkLevels::isLevel) ?: return
    val segs2 = MarkLevels.points(sec)
    hollowHandle(MarkLevels.pointOf(segs2[0], segs2[1], rect), 11f * dp, dp)
    hollowHandle(MarkLevels.pointOf(segs2[2], segs2[3], rect), 11f * dp, dp)
    val delta = levelDeltaLabel(draft, editor, rect, scale, mirrorTurn) ?: return
    // The wider white ring goes first, so the narrower dark ring and then the white fill sit on
    // top of it.
    drawLabel(
        measurer,
        delta.text,
        delta.at,
        Color(0xFFFFFFFF),
        ringDp = 2.5f,
        scale = scale,
        mirrorTurn = delta.mirrorTurn,
    )
    drawLabel(
        measurer,
        delta.text,
        delta.at,
        Color(0xFF0B0F14),
        ringDp = 1.5f,
        scale = scale,
        mirrorTurn = delta.mirrorTurn,
    )
    drawLabel(measurer, delta.text, delta.at, Color.White, ringDp = null, scale = scale, mirrorTurn = delta.mirrorTurn)
}

private fun DrawScope.levelHandle(center: Offset, radius: Float, dp: Float, accent: Color) {
    // Circles go from largest to smallest, each drawn over the last. A radius of 11 dp gives a
    // 13.5 dp white rim, a 12.5 dp dark ring, an 11 dp white disc and an accent dot of about 3.96
    // dp.
    drawCircle(Color(0xFFFFFFFF), radius = radius + 2.5f * dp, center = center)
    drawCircle(Color(0xFF0B0F14), radius = radius + 1.5f * dp, center = center)
    drawCircle(Color.White, radius = radius, center = center)
    drawCircle(accent, radius = radius * 0.36f, center = center)
}

// 第二根选中水平仪的空心端点钮。
private fun DrawScope.hollowHandle(center: Offset, radius: Float, dp: Float) {
    drawCircle(Color.White.copy(alpha = 0.9f), radius = radius, center = center, style = Stroke(width = 2f * dp))
    drawCircle(Color.Black.copy(alpha = 0.35f), radius = radius + 1.5f * dp, center = center, style = Stroke(width = 1.5f * dp))
}

// 复制钮：强调色圆底、白描边，中间两个错开的白框。
private fun DrawScope.copyHandle(center: Offset, dp: Float, accent: Color) {
    drawCircle(accent, radius = 13f * dp, center = center)
    drawCircle(Color.White, radius = 13f * dp, center = center, style = Stroke(width = 2f * dp))
    val box = 7f * dp
    // The two boxes are shifted 2.5 dp up-left and down-right of center, so they overlap
    // diagonally.
    val offset = 2.5f * dp
    drawRoundRect(
        Color.White,
        topLeft = Offset(center.x - box / 2 - offset, center.y - box / 2 - offset),
        size = Size(box, box),
        cornerRadius = CornerRadius(1.5f * dp),
        style = Stroke(width = 1.5f * dp),
    )
    drawRoundRect(
        Color.White,
        topLeft = Offset(center.x - box / 2 + offset, center.y - box / 2 + offset),
        size = Size(box, box),
        cornerRadius = CornerRadius(1.5f * dp),
        style = Stroke(width = 1.5f * dp),
    )
}
