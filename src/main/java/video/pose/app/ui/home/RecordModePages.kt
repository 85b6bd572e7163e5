/*
 * Builds the record-mode switcher and the local camera page of the home screen. Small pure helpers
 * read a HomeState: selfRun decides whether this device is the only selected phone, and
 * localHudFacts uses that to pass remote countdown or recording time to the HUD only for such a
 * run. LocalCameraBody combines these facts with the RecordPage to pick the shown record button, a
 * timed outcome line, whether the timer chip is usable and whether the camera band appears, then
 * hands all of it to LocalControls over the preview.
 */
package video.pose.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import video.pose.app.ui.TimerMenuChip
import video.pose.app.ui.theme.DarkSurface
import video.pose.app.ui.theme.Pose

/**
 * Both must hold: a run on this device alone, and a button that stopping reports as stopping.
 */
fun ownRunStoppedHere(state: HomeState): Boolean =
    selfRun(state) && stopping(state.button)

/**
 * True only when the selected phones, in list order, map to exactly one Link.SELF entry; an empty
 * selection, an extra link, or two selected SELF phones all give false.
 */
fun selfRun(state: HomeState): Boolean =
    state.phones.filter { it.selected }.map { it.link } == listOf(Link.SELF)

fun localHudFacts(state: HomeState): LocalHudFacts {
    val self = selfRun(state)
    // The camera counts as busy while a local session exists or the button is stopping, whichever
    // run it belongs to.
    val busy = state.local != null || stopping(state.button)
    val remote = state.remote
    // Each value is taken only when the remote face is the matching variant and the run is
    // self-only; for example, a Recording face during a multi-phone run gives recordingMs = null.
    return LocalHudFacts(
        countdown = (remote as? Face.Countdown)?.takeIf { self }?.seconds,
        recordingMs = (remote as? Face.Recording)?.takeIf { self }?.observedMs,
        cameraBusy = busy,
    )
}

@Composable
fun RecordModeSegments(
    mode: RecordMode,
    locked: Boolean,
    onMode: (RecordMode) -> Unit,
) {
    Row(
        Modifier
            .height(36.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Pose.surface)
            .border(1.5.dp, Pose.surfaceBorder, RoundedCornerShape(10.dp))
            .padding(2.dp),
    ) {
        RecordMode.entries.forEach { candidate ->
            val selected = candidate == mode
            // The selected tab stays enabled even when locked, so only the other tabs are
            // disabled.
            val enabled = selected || !locked
            val tint = when {
                selected -> Pose.primary
                enabled -> Pose.textSecondary
                else -> Pose.textDisabled
            }
            // Clicking the already-selected tab is ignored, so onMode fires only on a real change.
            Box(
                Modifier
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) Pose.selected else Color.Transparent)
                    .then(if (selected) Modifier.border(2.5.dp, Pose.primary, RoundedCornerShape(8.dp)) else Modifier)
                    .selectable(
                        selected = selected,
                        enabled = enabled,
                        role = Role.Tab,
                        onClick = { if (!selected) onMode(candidate) },
                    )
                    .semantics {
                        // Disabled tabs report the locked hint as their accessibility state.
                        if (!enabled) stateDescription = RecordModeCopy.modeLockedHint()
                    }
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (candidate == RecordMode.LOCAL) RecordModeCopy.modeLocal() else RecordModeCopy.modeMulti(),
                    style = MaterialTheme.typography.titleSmall,
                    color = tint,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
fun LocalCameraBody(
    state: HomeState,
    actions: HomeActions,
    page: RecordPage,
    previewOffering: String?,
    channel: String? = null,
    destinationEnabled: Boolean = true,
    readings: State<HomeState>? = null,
) {
    // Timing exists only when a live State is passed; derivedStateOf re-reads readings.value and
    // the remaining time, preferring remainingState over the fixed remainingMs, and the keys
    // rebuild it when either source or remainingMs changes.
    val timing = if (readings == null) null else remember(
        page.remainingState,
        readings,
        page.remainingMs,
    ) { derivedStateOf { recordTiming(readings.value, page.remainingState?.value ?: page.remainingMs) } }
    val rec = localRec(state, page.busy)
    // END keeps the state's own button, RECORD_HERE forces REC and NONE hides it; only chromeState
    // carries this choice, while the unchanged state is still passed alongside it.
    val button = when (rec) {
        LocalRec.END -> state.button
        LocalRec.RECORD_HERE -> RecordAction.REC
        LocalRec.NONE -> RecordAction.NONE
    }
    val chromeState = state.copy(button = button)
    val full = LocalRecordChrome.current?.fullScreen == true
    FullScreenBack(LocalRecordChrome.current)
    ImmersiveBars(full)
    val hudBase = localHudFacts(state)
    val outcome = localOutcome(state)
    // The local outcome is shown for a few seconds, then hidden.
    var outcomeShown by remember(outcome) { mutableStateOf(outcome != null) }
    LaunchedEffect(outcome) {
        if (outcome != null) {
            delay(3000)
            outcomeShown = false
        }
    }
    val marks = localLines(state, page.releasing) +
        listOfNotNull(outcome?.takeIf { outcomeShown }?.let { copy(it) to false })
    // The timer chip is usable only while REC is shown and nothing runs: page not busy, no
    // countdown, no recording time and no busy camera.
    val timerEnabled = chromeState.button == RecordAction.REC &&
        !page.busy &&
        hudBase.countdown == null &&
        hudBase.recordingMs == null &&
        !hudBase.cameraBusy
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        // The camera band is hidden in full screen and after this device's own self-only run has
        // stopped.
        if (!full && !ownRunStoppedHere(state)) {
            ThisCameraBand(state, previewOffering, actions, readings)
        }
        BoxWithConstraints(
            Modifier.weight(1f).fillMaxWidth().background(Pose.black),
        ) {
            DarkSurface {
                // One side value, derived from the box size, is shared by the HUD and the controls
                // so both anchor the same way.
                val side = sideAnchored(maxWidth, maxHeight)
                // Remaining time reaches the HUD only while recordingMs is set, that is during a
                // self-only recording.
                val hud = hudBase.copy(
                    fullScreen = full,
                    remainingMs = if (hudBase.recordingMs != null) page.remainingMs else null,
                    side = side,
                    timing = timing,
                )
                val preview = page.localPicture
                // Without a preview a centred unavailable message takes its place, and the
                // controls are still drawn over it.
                if (preview == null) {
                    Text(
                        RecordModeCopy.cameraUnavailable(),
                        modifier = Modifier.align(Alignment.Center),
                        color = Pose.onVideo,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    preview(hud)
                }
                LocalControls(
                    state = state,
                    shown = chromeState,
                    lines = marks,
                    onRecord = page.onRecordHere,
                    onEnd = actions.end,
                    onStopWaiting = actions.stopWaiting,
                    onStopThisCamera = actions.stopThisCamera,
                    full = full,
                    side = side,
                    modifier = Modifier.fillMaxSize(),
                    onFreeUpSpace = actions.freeUpSpace,
                    timer = { modifier ->
                        TimerMenuChip(
                            countdownSeconds = page.localCountdownSeconds,
                            maxSeconds = page.localMaxSeconds,
                            countdownChoices = page.localCountdownChoices,
                            maxChoices = page.localMaxChoices,
                            maxCapMinutes = page.localCapMinutes,
                            enabled = timerEnabled,
                            onCountdown = page.onLocalCountdown,
                            onMax = page.onLocalMax,
                            modifier = modifier,
                            customCountdown = page.localCountdownCustom,
                            customMax = page.localMaxCustom,
                        )
                    },
                    destination = { modifier ->
                        Box(modifier, contentAlignment = Alignment.TopStart) {
                            // Passes the channel, the enabled flag and true; if the page has no
                            // destination the box stays empty.
                            page.destination?.invoke(channel, destinationEnabled, true)
                        }
                    },
                )
            }
        }
    }
}
