package video.pose.app.ui.talk

import androidx.compose.ui.graphics.Color
import video.pose.app.ui.theme.PoseColors

/** Theme colors for mention pills, mention chips and mentions of the current user. */
object TalkMentionColors {
    fun pillBg(c: PoseColors): Color = c.primaryTint
    fun pillText(c: PoseColors): Color = c.onTint
    fun chipBg(c: PoseColors): Color = c.primaryTint
    /**
     * Unselected chips share the pill's background and text. Only selected chips and mentions of
     * the current user use other colors.
     */
    fun chipSelectedBg(c: PoseColors): Color = c.selected
    fun chipText(c: PoseColors): Color = c.onTint
    fun meBg(c: PoseColors): Color = c.goldTint
    fun meText(c: PoseColors): Color = c.goldInk
}
