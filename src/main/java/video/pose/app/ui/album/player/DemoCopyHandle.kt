package video.pose.app.ui.album.player

import kotlinx.coroutines.flow.StateFlow
import video.pose.app.album.demos.DemoCopyStatus

/**
 * The live half of the screen's demo copier, shown as feedback while the screen is blocked
 * behind it.
 *
 * Plumbed as this one handle rather than the copier's two StateFlows.
 */
class DemoCopyHandle(
    val states: StateFlow<Map<String, DemoCopyStatus>>,
    val progress: StateFlow<Map<String, Int>>,
    /**
     * Identifies the acquisition attempt the player is blocked behind.
     */
    val sessionId: String,
    val pictureShown: Boolean,
    val onRetry: () -> Unit,
)
