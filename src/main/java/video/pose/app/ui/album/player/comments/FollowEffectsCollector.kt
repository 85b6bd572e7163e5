/*
 * Collects list interactions and switches the shared follow state to manual scrolling when a drag
 * begins.
 */
package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import kotlinx.coroutines.flow.FlowCollector

internal class FollowEffectsCollector(private val state: CommentListState) : FlowCollector<Interaction> {
    override suspend fun emit(interaction: Interaction) {
        // Only drag starts count; stops, cancels and other interactions are ignored.
        if (interaction is DragInteraction.Start) state.follow.manualScroll()
    }
}
