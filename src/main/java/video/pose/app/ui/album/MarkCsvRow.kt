package video.pose.app.ui.album

/** CSV 中的一行：文字笔记 + / 或 一幅画 */
data class MarkCsvRow(val timeMs: Long, val text: String, val author: String, val hasDrawing: Boolean)
