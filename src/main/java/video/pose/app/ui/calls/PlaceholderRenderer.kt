/*
 * Implements VideoRenderer without any video: each of the three slots fills the caller's modifier
 * area with a solid Pose theme color, a different one per slot, and ignores the uid and lowStream
 * arguments.
 */
package video.pose.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import video.pose.app.ui.theme.Pose

// Renderer that shows only a themed background in place of live video
object PlaceholderRenderer : VideoRenderer {
    @Composable
    override fun Remote(uid: Long, lowStream: Boolean, modifier: Modifier) {
        // The empty Box draws only its background, so its size comes entirely from the passed
        // modifier.
        Box(modifier.background(Pose.sunken), contentAlignment = Alignment.TopStart) {}
    }

    @Composable
    override fun Local(modifier: Modifier) {
        // The selected color keeps the local tile apart from the sunken remote tiles.
        Box(modifier.background(Pose.selected), contentAlignment = Alignment.TopStart) {}
    }

    @Composable
    override fun Screen(uid: Long, modifier: Modifier) {
        Box(modifier.background(Pose.stage), contentAlignment = Alignment.TopStart) {}
    }
}
