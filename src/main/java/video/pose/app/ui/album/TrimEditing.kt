package video.pose.app.ui.album

/** 修剪拖动中的状态：range 为当前区间，bounds 为边界区间，active 为正在操作的手柄。 */
data class TrimEditing(
    val range: LongRange,
    val bounds: LongRange,
    val active: TrimHandle,
)
