package video.pose.app.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import video.pose.app.AppGraph
import video.pose.app.rider.DelayDriver
import video.pose.app.rider.RiderControl
import video.pose.app.rider.RiderReplay
import video.pose.app.ui.theme.Pose
import video.pose.core.media.IndexedPlaybackSelection

/**
 * The REPLAY screen: the watched camera's run in the rider's replay area, the delay view (kept behind the newest
 * media, following the next run once this one has ended), and the way back. Closing the replay leaves the screen.
 */
@Composable
internal fun ReplayScreen(
    graph: AppGraph,
    replay: RiderReplay,
    rider: RiderControl?,
    camera: () -> String?,
    watch: (IndexedPlaybackSelection) -> Unit,
    onBack: () -> Unit,
) {
    val view by replay.view.collectAsStateWithLifecycle()
    val control by (rider?.view ?: remember { MutableStateFlow(RiderControl.View()) }).collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val delayWatch = rememberDelayWatch(graph, view.open, rider, control.run, control.canReplay, scope, camera, watch)
    val owner = LocalLifecycleOwner.current
    // Polling and repaints wait while the app is away; leaving the screen counts the replay as shown again.
    DisposableEffect(owner, replay) {
        val observer = LifecycleEventObserver { _, event -> replay.shown = event.targetState.isAtLeast(Lifecycle.State.STARTED) }
        owner.lifecycle.addObserver(observer)
        ReplayVisibilityDisposer(owner, observer)
    }
    DisposableEffect(replay) { ReplayShownDisposer(replay) }
    // With the delay view on, playback is kept behind the newest media while the app is started.
    if (delayWatch.on) LaunchedEffect(replay) {
        val driver = DelayDriver(replay.delayPane(), SystemClock::elapsedRealtime, { ms, fire ->
            val timer = launch { delay(ms); fire() }
            ({ timer.cancel() })
        })
        try {
            watchDelayView(replay, owner.lifecycle.currentStateFlow.map { it.isAtLeast(Lifecycle.State.STARTED) }, driver)
        } finally {
            driver.stop()
        }
    }
    // The replay's own Close ends it, and with it the screen.
    LaunchedEffect(view.open) { if (!view.open) onBack() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Pose.gutter, vertical = Pose.sectionGap),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ReplayArea(replay)
        val delayUi = delayWatch.ui()
        OutlinedButton(onClick = delayUi.off, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) {
            Text(if (delayUi.on) t("Delay view: on", "延时观看：开") else t("Delay view: off", "延时观看：关"))
        }
        if (delayUi.listening) Text(t("Waiting for the next run…", "正在等待下一次录制…"))
        else if (delayUi.on) OutlinedButton(onClick = delayUi.retry, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) {
            Text(t("Follow the next run", "跟随下一次录制"))
        }
    }
}
