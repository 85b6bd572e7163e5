package video.pose.app.ui.album

/** 标注工具 */
enum class MarkKind {
    ARROW,
    LINE,
    PEN,

    /**
     * 水平 / 垂直校正线，形状由 [MarkLevels] 生成。
     */
    LEVEL;

    /**
     * Unknown or stale names fall back to ARROW instead of failing.
     */
    companion object {
        /** 按名字解析，未知 → ARROW */
        fun of(name: String): MarkKind = entries.firstOrNull { it.name == name } ?: ARROW
    }
}
