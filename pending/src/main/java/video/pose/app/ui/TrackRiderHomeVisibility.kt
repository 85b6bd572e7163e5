/*
 * Each time the lifecycle reaches resumed, tells the rider control whether the home screen is
 * current, reading the screen only once at that moment, and reports home hidden when leaving
 * resumed.
 */
package video.pose.app.ui

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.awaitCancellation
import video.pose.app.rider.RiderControl

internal suspend fun trackRiderHomeVisibility(
    lifecycle: Lifecycle,
    rider: RiderControl?,
    screen: MutableState<Screen>,
) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            rider?.setHomeVisible(screen.value == Screen.HOME)
            try { awaitCancellation() } finally { rider?.setHomeVisible(false) }
        }
}
