/*
 * Shows a round camera preview bubble over a screen recording, plus a text label for the screen
 * audio mode. ScreenCameraBubble holds a viewfinder handle on a CaptureController while it is in
 * composition. It watches the controller's flows, keeps the camera facing in step with `front`,
 * and passes a ViewfinderSurface to ScreenCameraBubbleFrame. The frame pins the bubble to the
 * bottom end of the enclosing Box and adds a flip button only when idle and a front camera exists.
 * ScreenAudioIndicator stands apart and reads its mode from ScreenAudioPreferences.
 */
package video.pose.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import video.pose.app.camera.CaptureController
import video.pose.app.media.ScreenAudioMode
import video.pose.app.media.ScreenAudioPreferences
import video.pose.app.ui.home.LocalHudFacts
import video.pose.app.ui.settings.screenAudioLabel
import video.pose.app.ui.theme.DarkSurface
import video.pose.app.ui.theme.Pose

@Composable
fun ScreenAudioIndicator(recordSound: Boolean = true) {
    val context = LocalContext.current
    val prefs = remember { ScreenAudioPreferences(context) }
    // Seeded from prefs once; later changes reach it only through the listener below.
    var mode by remember { mutableStateOf(prefs.mode) }
    DisposableEffect(prefs) {
        // Any key change re-reads prefs.mode, because the listener ignores which key changed.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            mode = prefs.mode
        }
        prefs.preferences.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering on dispose stops the listener, which writes this composition's state, from
        // outliving it.
        onDispose {
            prefs.preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    Text(
        text = screenAudioLabel(if (recordSound) mode else ScreenAudioMode.SILENT),
        color = Pose.onVideo2
    )
}

@Composable
fun BoxScope.ScreenCameraBubble(
    owner: CaptureController,
    hud: LocalHudFacts,
    front: Boolean,
    onFacing: (Boolean) -> Unit
) {
    // Null until the effect below runs, and the delayed-visibility effect does nothing while it is
    // null.
    var visualHandle by remember { mutableStateOf<CaptureController.ViewfinderHandle?>(null) }
    DisposableEffect(owner) {
        val handle = owner.openViewfinder()
        visualHandle = handle
        // The handle that was opened is the one closed, so a new owner gets a fresh handle and the
        // old one is released.
        onDispose { owner.closeViewfinder(handle) }
    }
    val captureState by owner.state.collectAsStateWithLifecycle()
    val visual by owner.viewfinder.collectAsStateWithLifecycle()
    // Read only as an effect key, so the delayed-visibility effect restarts whenever ownership
    // emits.
    val ownership by owner.viewfinderOwnership.collectAsStateWithLifecycle(Unit)
    // True only when not recording, not busy and not yet READY; while recording it is false, so
    // visibility is never forced.
    val showViewfinder = hud.recordingMs == null && !hud.cameraBusy &&
        visual.phase != CaptureController.ViewfinderPhase.READY
    // If the viewfinder is still not ready after a short wait, mark it visible for this handle.
    LaunchedEffect(visualHandle, showViewfinder, captureState, ownership) {
        val handle = visualHandle
        if (handle == null || !showViewfinder) return@LaunchedEffect
        delay(800)
        // The identity check on the live value stops this from acting on a handle that another
        // caller has since replaced.
        if (owner.viewfinder.value.handle === handle) owner.setViewfinderVisible(handle, true)
    }
    LaunchedEffect(front, hud.cameraBusy) {
        // Applies the requested facing only when not busy; cameraBusy is a key, so the effect
        // retries once the camera frees up.
        if (!hud.cameraBusy && owner.frontCamera != front) owner.setFrontCamera(front)
    }
    // onFacing fires only when setFrontCamera returns true, so the caller's `front` follows
    // accepted switches and the effect above then finds nothing to change.
    ScreenCameraBubbleFrame(
        idle = hud.recordingMs == null && !hud.cameraBusy,
        side = hud.side,
        canFlip = owner.hasFrontCamera,
        onFlip = {
            val next = !owner.frontCamera
            if (owner.setFrontCamera(next)) onFacing(next)
        },
        picture = {
            ViewfinderSurface(
                owner,
                Modifier.fillMaxSize(),
            ) {}
        }
    )
}

@Composable
fun BoxScope.ScreenCameraBubbleFrame(
    idle: Boolean,
    side: Boolean,
    canFlip: Boolean,
    onFlip: () -> Unit,
    picture: @Composable () -> Unit
) {
    DarkSurface {
        // Bottom padding is 12 dp when side is true and 176 dp otherwise, which places the bubble
        // much higher.
        Column(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(
                    end = 12.dp,
                    bottom = if (side) 12.dp else 176.dp
                ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (idle && canFlip) {
                val flipLabel = t("Switch camera", "\u5207\u6362\u6444\u50cf\u5934")
                // A 44 dp touch target around a 32 dp glyph makes the tap area larger than the
                // visible button.
                Box(
                    Modifier
                        .size(44.dp)
                        .clickable(onClickLabel = flipLabel, onClick = onFlip),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "\u27F2",
                        Modifier
                            .size(32.dp)
                            .videoPlate(CircleShape)
                            .wrapContentSize(),
                        color = Pose.onVideo
                    )
                }
            }
            // The circle clip keeps the picture round, and the black background shows until the
            // preview draws.
            Box(
                Modifier
                    .size(96.dp)
                    .clip(CircleShape)
                    .background(Pose.black)
                    .border(1.5.dp, Pose.videoChipEdge, CircleShape)
                    .semantics {
                        contentDescription = t("Camera", "\u6444\u50cf\u5934")
                    },
                contentAlignment = Alignment.Center
            ) {
                picture()
            }
        }
    }
}
