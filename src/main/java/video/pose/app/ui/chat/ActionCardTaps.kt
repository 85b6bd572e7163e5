package video.pose.app.ui.chat

import video.pose.app.support.ActionCard
import video.pose.app.support.ActionDesk

/** Routes an in-chat action-card tap to the desk. */
class ActionCardTaps(val desk: ActionDesk) {
    /**
     * Each tap forwards the card unchanged to the desk, with no checks here.
     */
    fun confirm(card: ActionCard) { desk.confirm(card) }
    fun cancel(card: ActionCard) { desk.cancel(card) }
    fun undo(card: ActionCard) { desk.undo(card) }
}
