/*
 * Immutable model of the player panel's tab and height, where only PEEK counts as closed. Every
 * transition returns a new state, so callers must replace the value they hold. Height steps
 * through PEEK, HALF and FULL; cycle sends any height but HALF, including PEEK, to HALF.
 */
package video.pose.app.ui.album.player

/** 面板选项卡 + 高度. */
data class PanelSheetState(
    val segment: PanelSegment = PanelSegment.COMMENTS,
    val height: PanelHeight = PanelHeight.PEEK,
) {
    val open: Boolean get() = height != PanelHeight.PEEK

    /**
     * The open functions ignore the current state and always land at HALF.
     */
    fun openComments(): PanelSheetState = PanelSheetState(PanelSegment.COMMENTS, PanelHeight.HALF)

    fun openDocument(): PanelSheetState = PanelSheetState(PanelSegment.DOC, PanelHeight.HALF)

    fun openRemembered(remembered: PanelSegment): PanelSheetState = PanelSheetState(remembered, PanelHeight.HALF)

    /** 点选项卡. */
    fun select(next: PanelSegment): PanelSheetState = copy(segment = next)

    /** 跳到另一个高度 (half ↔ full). */
    fun cycle(): PanelSheetState = copy(
        height = if (height == PanelHeight.HALF) PanelHeight.FULL else PanelHeight.HALF,
    )

    /** 关闭面板. */
    fun close(): PanelSheetState = copy(height = PanelHeight.PEEK)

    /** slot 5: 切到评论选项卡, 高度不变. */
    fun slot5Comment(): PanelSheetState = copy(segment = PanelSegment.COMMENTS)

    /** 拉手拖拽: 向上 peek → half → full, 向下逐级回落. */
    fun dragged(up: Boolean): PanelSheetState = copy(
        height = when (height) {
            // Dragging down at PEEK keeps PEEK, the lowest step.
            PanelHeight.PEEK -> if (up) PanelHeight.HALF else height
            PanelHeight.HALF -> if (up) PanelHeight.FULL else PanelHeight.PEEK
            // FULL is the top step, so an upward drag stays there.
            PanelHeight.FULL -> if (up) PanelHeight.FULL else PanelHeight.HALF
        },
    )
}
