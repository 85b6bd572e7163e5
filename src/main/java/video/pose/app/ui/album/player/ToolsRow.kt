/*
 * Lists the kinds of row the Tools sheet draws; rows holding lists carry their cells or tools, and
 * the others are singletons.
 */
package video.pose.app.ui.album.player

import video.pose.app.ui.album.PhoneDrawCell
import video.pose.app.ui.album.PhoneFrameTool

/**
 * One row of the "Tools" sheet.
 */
sealed interface ToolsRow {
  /**
   * Holds up to four draw cells, because toolsSheetSections splits PHONE_DRAW with chunked(4).
   */
  data class DrawTools(val cells: List<PhoneDrawCell>) : ToolsRow

  data object Colours : ToolsRow

  data object UndoEraser : ToolsRow

  data object ViewToggles : ToolsRow

  data class FrameTools(val tools: List<PhoneFrameTool>) : ToolsRow
}
