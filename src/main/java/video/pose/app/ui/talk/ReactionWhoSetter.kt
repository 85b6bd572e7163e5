/*
 * Adapts a MutableState holding the chosen reaction into a callback that takes a TalkReaction.
 */
package video.pose.app.ui.talk

import androidx.compose.runtime.MutableState

private class ReactionWhoSetter(
    private val reactionWhoDelegate: MutableState<TalkReaction?>,
) : (TalkReaction) -> Unit {
    override fun invoke(it: TalkReaction) {
        // Forwards the reaction unchanged to setReactionWho.
        setReactionWho(reactionWhoDelegate, it)
    }
}
