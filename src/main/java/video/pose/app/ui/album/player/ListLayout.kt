/*
 * Turns viewport size, orientation, list state and inset heights into pixel boxes for the picture,
 * the list and the rail. Double inputs are floored to non-negative Ints, then the top bar,
 * keyboard and bottom controls are clamped to fit the viewport. Landscape yields RAIL or SIDE, and
 * portrait yields RAIL, HIDDEN or SHEET. Each result fills only the boxes its mode uses.
 */
package video.pose.app.ui.album.player

/**
 * 布局结果: 组件按 ListMode + Box 摆放; list 与 railSlot 视模式可为空.
 */
data class ListLayout(
    val mode: ListMode,
    val picture: Box,
    val list: Box?,
    val railSlot: Box?,
)

// listLayout 的尺寸常量.
const val RAIL_H = 52
const val SIDE_PANEL_W = 336
const val LANDSCAPE_RAIL_W = 240
const val LANDSCAPE_RAIL_H = 44
/** 竖屏 sheet 构态下画面区高度上限. */
const val SHEET_PICTURE_H = 220

// 有限值向下取整, 非有限值 (含 NaN) 记为 0.
private fun int_(n: Double): Int = if (kotlin.math.abs(n) <= Double.MAX_VALUE) kotlin.math.floor(n).toInt() else 0
/**
 * Negative, NaN and infinite sizes all become 0.
 */
private fun span(n: Double): Int = maxOf(0, int_(n))
private fun box(x: Int, y: Int, w: Int, h: Int): Box = Box(maxOf(0, x), maxOf(0, y), maxOf(0, w), maxOf(0, h))

/**
 * 按方向、列表开合、键盘与录屏状态计算画面、列表与 rail 的位置.
 * 顶栏、键盘与底部控件高度都钳入视口高度内.
 */
fun listLayout(input: ListLayoutInput): ListLayout {
    val viewportW = span(input.viewport.w)
    val viewportH = span(input.viewport.h)
    val top = minOf(span(input.topBar), viewportH)
    val keyboardInputInset = kotlin.math.abs(input.keyboardInset)
    // The keyboard counts as up for any finite positive inset, even one below a pixel.
    val keyboardInput = keyboardInputInset <= Double.MAX_VALUE && input.keyboardInset > 0.0
    val keyboardInsetPx = minOf(span(input.keyboardInset), viewportH)
    val bottomControlsPx = minOf(span(input.bottomControls), maxOf(0, viewportH - top))

    if (input.orientation == ListOrientation.LANDSCAPE) {
        if (!input.listOpen) {
            // 横屏未展开: 画面占满视口, rail 居中放在顶栏内.
            val height = minOf(LANDSCAPE_RAIL_H, top)
            val width = minOf(LANDSCAPE_RAIL_W, viewportW)
            // Example: an 800x400 viewport with a 56 top bar gives the rail box (280, 6, 240, 44).
            return ListLayout(ListMode.RAIL, box(0, 0, viewportW, viewportH), null, box((viewportW - width) / 2, (top - height) / 2, width, height))
        }
        // 横屏展开且键盘弹起: 画面隐去, 列表占满键盘上方.
        if (keyboardInput) {
            return ListLayout(ListMode.SIDE, box(0, 0, 0, 0), box(0, 0, viewportW, viewportH - keyboardInsetPx), null)
        }
        // 横屏侧栏: 画面居左, 列表贴右全高.
        val panelWidth = minOf(SIDE_PANEL_W, viewportW)
        // At 800 wide, the picture gets 464 px and the list starts at x 464.
        return ListLayout(
            ListMode.SIDE,
            box(0, 0, viewportW - panelWidth, viewportH),
            box(viewportW - panelWidth, 0, panelWidth, viewportH),
            null,
        )
    }

    if (!input.listOpen) {
        // 竖屏未展开: 画面在顶栏与底部控件之间, rail 紧贴其下; 录屏时隐藏.
        val detailHeight = maxOf(0, viewportH - bottomControlsPx - top)
        val height = minOf(RAIL_H, detailHeight)
        // Example: height 800, top 50 and controls 100 leave 650, so the picture is 598 high and
        // the rail sits at y 648.
        val pictureHeight = maxOf(0, detailHeight - height)
        return ListLayout(
            if (input.recording) ListMode.HIDDEN else ListMode.RAIL,
            box(0, top, viewportW, pictureHeight),
            null,
            box(0, top + pictureHeight, viewportW, height),
        )
    }
    // 竖屏展开: 顶部限高画面, 列表铺到键盘上方.
    val pictureHeight = minOf(SHEET_PICTURE_H, maxOf(0, viewportH - top))
    val sheetTop = top + pictureHeight
    // This is the list's bottom edge. Taking the max with sheetTop keeps the list height at least
    // 0 when the keyboard reaches above the picture.
    val sheetHeight = maxOf(sheetTop, viewportH - keyboardInsetPx)
    return ListLayout(
        ListMode.SHEET,
        box(0, top, viewportW, pictureHeight),
        box(0, sheetTop, viewportW, sheetHeight - sheetTop),
        null,
    )
}
