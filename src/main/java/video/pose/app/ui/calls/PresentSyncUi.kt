package video.pose.app.ui.calls

import androidx.compose.runtime.Composable

/**
 * Carries the held play and the overlay to the surface as one value.
 */
internal class PresentSyncUi(
    /** The run's held play, if any. */
    val held: HeldPlay?,
    /**
     * The sync overlay.
     * `@Composable` because it runs in the surface's composition.
     */
    val overlay: @Composable () -> Unit,
)
