package video.pose.app.ui

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.SurfaceView
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import video.pose.app.rider.RemoteViewfinderControls
import video.pose.app.rider.RiderControl
import video.pose.app.rider.RiderReplay

// Ends the take when it can be ended (or the end can be retried), otherwise begins one.
private fun beginOrEnd(rider: RiderControl, control: State<RemoteControlFacts>) {
    if (control.value.canEnd || control.value.canRetryEnd) {
        rider.end()
    } else {
        rider.begin()
    }
}

// Content of the viewfinder box: the replay picture, the cover, the gestures, the status line
// and the countdown, all sized to the box that fits the picture's aspect.
@Composable
private fun BoxWithConstraintsScope.RemoteViewfinderContent(
    poster: Bitmap?,
    nativePicture: Boolean,
    replay: RiderReplay,
    live: Boolean,
    controls: RemoteViewfinderControls?,
    shownState: State<RiderReplay.View>,
    failed: Boolean,
    title: String,
    controlState: State<RiderControl.View>,
    selectedHere: Boolean,
    shown: State<RiderReplay.View>,
    surface: MutableState<SurfaceView?>,
    surfaceSince: MutableState<Long?>,
    remote: State<RemoteViewfinderControls.View>,
    state: State<RiderPreview.View>,
) {
    // Uses the replay's own aspect, falling back to the poster's width over height (1920 by 1080
    // gives about 1.78); with neither, the aspect is null.
    val aspect = shown.value.aspect ?: poster?.let { it.width.toFloat() / it.height }
    val box = RiderReplay.box(maxWidth, aspect, maxHeight)
    if (shown.value.pictureShown && nativePicture) {
        val pictureReplay = shown.value.picture
        ReplayPicture(
            replay,
            pictureReplay,
            Modifier.size(box.first.dp, box.second.dp),
            remember {
                { view: SurfaceView? ->
                    surface.value = view
                    // Elapsed realtime is monotonic, so the attach time survives wall-clock
                    // changes; a detached surface clears it.
                    surfaceSince.value = if (view != null) SystemClock.elapsedRealtime() else null
                }
            },
        )
    }
    // Drawn after the picture, so inside the box the cover sits on top of it until the take is
    // live.
    if (!live) {
        ViewfinderCover(poster, Modifier.size(box.first.dp, box.second.dp))
    }
    if (controls != null) {
        RemoteViewfinderGestures(
            controls = controls,
            remote = remote.value,
            pictureShown = live,
            width = box.first,
            height = box.second,
        )
    }
    RemoteStatusLine(state.value, shownState, live, failed, title)
    RemoteCountdown(controlState, selectedHere)
}
