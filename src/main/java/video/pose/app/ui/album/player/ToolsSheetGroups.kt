package video.pose.app.ui.album.player

import video.pose.app.ui.album.PHONE_DRAW
import video.pose.app.ui.album.PhoneFrameTool
import video.pose.app.ui.t

/** The tools of the video-frame section. */
val VIDEO_FRAME_TOOLS: List<PhoneFrameTool> =
  listOf(PhoneFrameTool.CROP, PhoneFrameTool.ROTATE, PhoneFrameTool.FLIP, PhoneFrameTool.TRIM, PhoneFrameTool.ZOOM)

/** How tool labels are shown on Android. */
fun androidToolLabels(): ToolLabels = ToolLabels.ALWAYS

/**
 * The Tools sheet's sections, top to bottom. The draw section is only present when [canDraw].
 */
fun toolsSheetSections(canDraw: Boolean): List<ToolsSection> = buildList {
  if (canDraw) {
    // Draw cells are split into rows of four, with the last row possibly shorter. For example, 10
    // cells give rows of 4, 4 and 2, followed by the colour and undo/eraser rows.
    add(ToolsSection(ToolsGroup.DRAW, PHONE_DRAW.chunked(4).map { ToolsRow.DrawTools(it) } + ToolsRow.Colours + ToolsRow.UndoEraser))
  }
  add(ToolsSection(ToolsGroup.VIEW, listOf(ToolsRow.ViewToggles)))
  add(ToolsSection(ToolsGroup.VIDEO_FRAME, listOf(ToolsRow.FrameTools(VIDEO_FRAME_TOOLS))))
}

/**
 * The title is upper-cased after translation, so both languages pass through uppercase().
 */
fun toolsGroupTitle(group: ToolsGroup): String =
  when (group) {
    ToolsGroup.DRAW -> t("Draw", "绘制")
    ToolsGroup.VIEW -> t("View", "显示")
    ToolsGroup.VIDEO_FRAME -> t("Video frame · same for everyone", "视频画面 · 所有人相同")
  }.uppercase()

fun drawingsLabel(): String = t("Drawings", "绘图")

fun drawingsState(shown: Boolean): String =
  if (shown) t("Shown", "显示中") else t("Hidden", "已隐藏")

fun gridLabel(): String = t("Grid", "网格")

fun eraserLabel(): String = t("Eraser", "橡皮擦")
