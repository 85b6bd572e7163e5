package video.pose.app.ui.album

/**
 * The frame sheet's state and callbacks as one value.
 */
internal class PlayerFrameSheetUi(
	val canDraw: Boolean,
	val canFrame: Boolean,
	val canTrim: Boolean,
	val enabled: Boolean,
	val zoomOpen: Boolean,
	val hidden: Boolean,
	val canUndo: Boolean,
	val activeKind: MarkKind?,
	val canFlip: Boolean,
	val colour: Int?,
	val onDraw: (PhoneDrawPick) -> Unit,
	val onFrame: (PhoneFrameTool) -> Unit,
	val onUndo: () -> Unit,
	val onHide: () -> Unit,
	val onClose: () -> Unit,
	val onColour: (Int) -> Unit
)
