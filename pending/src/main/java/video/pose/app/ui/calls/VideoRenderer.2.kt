package video.pose.app.ui.calls

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Composables that draw local, remote and shared-screen video.
 */
interface VideoRenderer {
    @Composable fun Local(modifier: Modifier)
    @Composable fun Remote(selfUid: Long, isScreen: Boolean, modifier: Modifier)
    @Composable fun Screen(selfUid: Long, modifier: Modifier)
}
