package video.pose.app.support

/** A card as the screen draws it: truth plus what this device may do with it. */
data class ActionCardUi(
    val card: ActionCard,
    val render: CardRender,
    /** Render the confirm control. */
    val canConfirm: Boolean,
    /** Render the cancel control. */
    val canCancel: Boolean,
    /** Render the undo control. */
    val canUndo: Boolean,
    /** A confirm/cancel/undo is in flight for this card on this device. */
    val busy: Boolean,
)
