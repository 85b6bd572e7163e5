package video.pose.app.ui.support

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import video.pose.app.support.SupportController
import video.pose.app.support.SupportUiState
import video.pose.app.ui.theme.Pose

const val SUPPORT_SCREEN_TAG: String = "support-screen"

@Composable
fun SupportScreen(controller: SupportController, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    // Runs only when the controller changes, not when the lifecycle restarts after ON_STOP.
    LaunchedEffect(controller) { controller.open() }
    StopWhenHidden(controller)

    val state by controller.state.collectAsState()
    // Kept as State rather than unwrapped, so the value is read inside SupportThread.
    val overlays = controller.desk.overlays.collectAsState()
    var details by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .background(Pose.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .testTag(SUPPORT_SCREEN_TAG),
    ) {
        SupportHeader(controller, onBack)
        HorizontalDivider(color = Pose.divider)
        // Weight gives the thread all leftover height between header and bottom bar.
        SupportThread(state, overlays, controller, onDetails = { details = true }, modifier = Modifier.weight(1f))
        SupportBottom(state, controller)
    }

    state.sheet?.let { EscalateSheet(it, controller) }
    if (details) DisclosureDialog { details = false }

}

/**
 * Leaves the support session when the hosting lifecycle stops, and detaches the
 * observer when the screen leaves composition.
 */
@Composable
private fun StopWhenHidden(controller: SupportController) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on both, so a new lifecycle owner or controller first disposes the old observer, which
    // also leaves, before registering again.
    DisposableEffect(lifecycle, controller) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) controller.leave()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Disposal also leaves, so navigating away ends the session even without a stop, and
            // leave() may run again after ON_STOP already called it.
            controller.leave()
        }
    }
}
