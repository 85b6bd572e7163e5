package video.pose.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.rider.RiderControl
import video.pose.app.ui.home.CameraAutoSelect
import video.pose.app.ui.home.HomeState
import video.pose.app.ui.home.LocalHudFacts
import video.pose.app.ui.home.RecordMode
import video.pose.app.ui.home.RecordPage
import video.pose.app.ui.home.autoSelectIdle
import video.pose.app.ui.home.recordModeOf
import video.pose.app.ui.sequence as clearing

/**
 * Runs [work] and always clears the releasing set and the choosing flag when it ends,
 * whether it completes, returns early or throws (cancellation included).
 */
private suspend fun RecordModeHost.sequence(work: suspend () -> Unit) {
    coroutineScope {
        try {
            work()
        } finally {
            // Runs on cancellation as well, so no stale releasing set or choosing flag remains.
            releasing = emptySet()
            setChoosing(false)
        }
    }
}

/**
 * Owns Record-mode selection and the Record-tab behavior:
 * recording on this device or with the selected cameras,
 * auto-adding cameras, and holding presses behind the in-call
 * gate.
 */
class RecordModeHost(
    internal val graph: video.pose.app.AppGraph,
    internal val scope: kotlinx.coroutines.CoroutineScope,
    internal val choosing: () -> Boolean,
    internal val setChoosing: (Boolean) -> Unit,
) {
    // The phones Record-here is currently releasing, shown by
    // name on the page.
    var releasing: Set<String> by mutableStateOf(emptySet())
        internal set

    // The camera auto-select behaviour.
    internal val autoSelect = CameraAutoSelect()
    /**
     * The running auto-add job, or null when none is in flight.
     */
    var autoAdding: Job? by mutableStateOf(null)
        private set
    var autoToggling: Boolean by mutableStateOf(false)
        internal set
    internal val settings get() = graph.appSettings

    // Record's live keys wait out an in-call borrow, reading
    // whether the call host currently owns the audio.
    internal val inCallGate = video.pose.app.calls.RecordInCallGate { graph.callHost.state.value.ownsAudio }

    private fun live(rider: video.pose.app.rider.RiderControl?): Boolean {
        // A missing rider or view counts as not live.
        val view = rider?.view?.value ?: return false
        return view.runActive || view.canEnd || view.canRetryEnd
    }

    /**
     * Apply the mode. Returns false when a run is live and the
     * switch was refused.
     */
    fun select(
        mode: video.pose.app.ui.home.RecordMode,
        rider: video.pose.app.rider.RiderControl?,
        self: String?,
    ): Boolean {
        // A live run is a running one or one that can still be ended or retried. While it lasts
        // the saved mode stays untouched.
        if (live(rider)) return false
        settings.setRecordMode(mode.key)
        if (mode == video.pose.app.ui.home.RecordMode.MULTI) {
            // Multi never admits this device's own facing.
            graph.existingCaptureController()?.grantLocalFacing(null)
        }
        // Switching to On this device while other cameras are still
        // selected runs the recovery sequence.
        if (mode == video.pose.app.ui.home.RecordMode.LOCAL && rider != null && !choosing() &&
            (rider.view.value.selectedCameraIds - setOfNotNull(self)).isNotEmpty()
        ) {
            sequence {
                if (self == null || !select(self, rider, this@RecordModeHost)) return@sequence
                rider.choose(self).join()
                if (!awaitBegin(rider, self)) return@sequence
                rider.begin()
            }
        }
        return true
    }

    /** The two buttons share one in-call gate. */
    private fun gated(start: () -> Unit) = inCallGate.request(start)

    /** Broadcast Set up! to the record mode's selection. */
    fun recordCamera(rider: video.pose.app.rider.RiderControl?) = gated { recordCameraNow(rider) }

    private fun recordCameraNow(rider: video.pose.app.rider.RiderControl?) {
        rider ?: return
        // The deferred press re-enters this method, so every check below runs again once the
        // auto-add settles.
        if (afterAutoAdd { recordCameraNow(rider) }) return
        if (choosing()) return
        val screen = graph.existingCaptureController()?.screen
        // Without a selected screen capture the rider begins directly, outside sequence(), so the
        // choosing flag is not held.
        if (screen == null || !screen.selected) { rider.begin(); return }
        sequence {
            // A selected screen capture starts together with the
            // cameras.
            recordCameraNow(screen, rider)
        }
    }

    /**
     * Generation of the current on-this-device preparation. Every
     * input that makes a pending preparation obsolete bumps it.
     */
    internal var preparationGeneration = 0L

    internal var warming: Job? = null

    fun end(rider: video.pose.app.rider.RiderControl?) {
        // Bumping the generation stops any preparation still waiting in awaitBegin from beginning
        // after this end.
        preparationGeneration++
        warming?.cancel()
        video.pose.app.media.ScreenConsent.cancel()
        rider?.end()
        // The Stop buttons end the screen capture too.
        graph.existingCaptureController()?.screen?.finished()
    }


    /**
     * The physical key records here only while the screen source
     * is on and the shown mode is On this device.
     */
    fun screenKey(rider: video.pose.app.rider.RiderControl?, self: String?): Boolean {
        // This compares against the mode published by page(), which is the repaired mode rather
        // than the saved setting.
        if (settings.localScreen.value &&
            graph.recordModeShown == video.pose.app.ui.home.RecordMode.LOCAL.key
        ) { recordHere(rider, self); return true }
        return false
    }

    /** The one path both physical keys answer in On this device mode. */
    fun recordHere(rider: video.pose.app.rider.RiderControl?, self: String?) = gated { recordHereNow(rider, self) }

    private fun recordHereNow(rider: video.pose.app.rider.RiderControl?, self: String?) {
        rider ?: return; self ?: return
        if (afterAutoAdd { recordHereNow(rider, self) }) return
        if (choosing()) return
        // A newer press or an end makes this preparation obsolete.
        val generation = ++preparationGeneration
        sequence { recordHereNow(self, rider, this, generation) }
    }

    private fun sequence(work: suspend () -> Unit) {
        // A second sequence is refused while one runs. The file's sequence extension clears the
        // releasing set and the flag even when the work fails or is cancelled.
        if (choosing()) return
        setChoosing(true)
        scope.launch { clearing(work) }
    }

    companion object {
        const val AUTO_ANSWER_MS = 10_000L
        /** How long a deferred press waits for an auto-add to settle. */
        const val AUTO_DEFER_MS = 3_000L
        /** How long a preparation waits for the rider to become ready. */
        const val READY_WAIT_MS = 10_000L
        /**
         * Filtered against PLAN_DURATION_RANGE where it is offered.
         */
        val MULTI_MAX_CHOICES = listOf(60, 90, 120)
    }

    /**
     * Waits for the rider to be able to begin with exactly this
     * device selected. False on timeout, or when another press or
     * a selection change came in between.
     */
    internal suspend fun awaitBegin(
        rider: video.pose.app.rider.RiderControl,
        self: String?,
    ): Boolean {
        // The press count is captured before waiting; a change to it means another press came in,
        // which makes this wait report false.
        val afterRelease = rider.view.value.presses
        val selection = setOf(self)
        val ready = withTimeoutOrNull(READY_WAIT_MS) {
            // Any view matching this filter ends the wait, including a wrong selection or an
            // invalid view. Only the final check below decides success: the rider can begin, the
            // press count is unchanged and the selection is exactly this device.
            rider.view.filter {
                it.presses != afterRelease || it.selectedCameraIds != selection ||
                    it.canBegin || !it.valid
            }.first()
        } ?: return false
        return ready.canBegin && ready.presses == afterRelease &&
            ready.selectedCameraIds == selection
    }

    /**
     * Whether the rider is idle enough for auto-select to engage:
     * no auto-add in flight, the auto-select conditions hold, and
     * the rider can begin or holds neither a selection nor a
     * session.
     */
    private fun autoIdle(view: RiderControl.View, home: HomeState): Boolean =
        autoAdding == null && autoSelectIdle(
            home, view.runUnresolved, view.outstanding, view.valid && !view.restartRequired, choosing()
        ) &&
            (view.canBegin || (view.selectedCameraIds.isEmpty() && view.sessionId == null))

    private fun autoAdd(
        home: HomeState,
        mode: RecordMode,
        idle: Boolean,
        rider: RiderControl?,
    ) {
        // One camera is added at a time; the rest go back to the
        // auto-select queue.
        val taken = autoSelect.take(home, mode, idle)
        if (taken.isEmpty()) return
        // Only the first taken camera is toggled now. For example, if three are taken, two go
        // straight back to the queue.
        val add = taken.take(1)
        autoSelect.retry(taken.drop(1))
        val view = rider?.view?.value
        if (rider != null && view != null && graph.recordingKeyStart.value == null && autoIdle(view, home)) {
            // Holding the choosing flag keeps sequence() and presses from starting while the
            // toggle runs. autoToggling marks that the flag belongs to the auto-add and not to a
            // user sequence.
            setChoosing(true)
            autoToggling = true
            // Started lazily so that autoAdding is assigned and the completion handler is attached
            // before the body can run. A job finishing at once then still clears autoAdding, and
            // nothing overwrites that afterwards.
            // autoAddJob waits for each toggle and lets go of the choosing flag once they are done.
            val job = scope.launch(start = CoroutineStart.LAZY) { autoAddJob(add, rider) }
            // autoAdding is cleared only on completion, after the finally block has already reset
            // autoToggling.
            job.invokeOnCompletion { autoAdding = null }
            autoAdding = job
            job.start()
            return
        }
        // When the rider is not idle or a key start is pending, the single candidate is also
        // re-queued for a later pass.
        autoSelect.retry(add)
    }

    /**
     * False when no auto-add is in flight; otherwise the press runs
     * once the auto-add settles, and is dropped when the shown mode
     * changed meanwhile or the wait timed out.
     */
    private fun afterAutoAdd(then: () -> Unit): Boolean {
        // This checks autoToggling rather than autoAdding: autoToggling turns false as soon as the
        // toggles finish, before the job completes.
        if (!autoToggling) return false
        val acting = graph.recordModeShown
        scope.launch {
            // A null result means the auto-add did not settle within AUTO_DEFER_MS, and the press
            // is dropped. The press is also dropped if the shown mode differs from the one at
            // press time.
            val done = withTimeoutOrNull(AUTO_DEFER_MS) { snapshotFlow { autoToggling }.first { !it } }
            if (done != null && graph.recordModeShown == acting) then()
        }
        return true
    }

    /** Every physical key press waits out the auto-add window. */
    fun deferKeyBegin(begin: () -> Unit): Boolean = afterAutoAdd(begin)

    @Composable
    fun page(
        home: HomeState,
        lastCameraIds: Set<String>,
        self: String?,
        onStopThisCamera: () -> Unit,
        rider: video.pose.app.rider.RiderControl?,
    ): RecordPage {
        val controller = graph.existingCaptureController()
        val screen by settings.localScreen.collectAsStateWithLifecycle()
        val screenQuality by settings.screenQuality.collectAsStateWithLifecycle()
        val localScreenCamera by settings.localScreenCamera.collectAsStateWithLifecycle()
        // This device's preview: the screen recording or the local
        // camera, with the source strip on top.
        val localPicture = if (controller == null) null else {
            val camera = controller
            remember<@Composable BoxScope.(LocalHudFacts) -> Unit>(
                camera, screen, screenQuality, localScreenCamera, home.local, onStopThisCamera,
            ) {
                { facts ->
                    val grid by settings.cameraGrid.collectAsStateWithLifecycle()
                    val captureState = camera.state.collectAsStateWithLifecycle()
                    val recordSound by captureState.narrow { it.sound?.asked == true }
                    val outcome = camera.screen?.outcome?.collectAsStateWithLifecycle()?.value
                    if (screen) {
                        ScreenRecordingPicture(
                            facts,
                            outcome,
                            screenQuality,
                            { settings.setScreenQuality(if (screenQuality == 720) 1080 else 720) },
                            localScreenCamera,
                            recordSound,
                        )
                        val bubbleActive =
                            camera.screen?.bubbleActive?.collectAsStateWithLifecycle()?.value == true
                        // The in-preview camera bubble is hidden while the screen capture's own
                        // bubble is active.
                        if (localScreenCamera && !bubbleActive) {
                            val facing by settings.cameraFacing.collectAsStateWithLifecycle()
                            // Any facing other than "back" is treated as front.
                            ScreenCameraBubble(camera, facts, facing != "back") { front ->
                                settings.setCameraFacing(if (front) "front" else "back")
                            }
                        }
                    } else {
                        val profile = graph.config.captureProfile()
                        LocalCameraPicture(
                            camera,
                            facts,
                            grid,
                            { settings.setCameraGrid(it) },
                            home.local,
                            onStopThisCamera,
                            onFacing = { front -> settings.setCameraFacing(if (front) "front" else "back") },
                            recordingQuality = "${minOf(profile.width, profile.height)}p·${profile.fps}",
                        )
                    }
                    RecordingSourceStrip(
                        screen,
                        !facts.cameraBusy && !choosing(),
                        facts.side,
                        localScreenCamera,
                    ) { settings.setLocalSource(it) }
                }
            }
        }
        val savedMode by settings.recordMode.collectAsStateWithLifecycle()
        val localCountdown by settings.localCountdownSeconds.collectAsStateWithLifecycle()
        val localMax by settings.localMaxSeconds.collectAsStateWithLifecycle()
        val riderCountdown by settings.riderCountdownSeconds.collectAsStateWithLifecycle()
        val riderMax by settings.riderMaxDurationSeconds.collectAsStateWithLifecycle()
        val customCountdown by settings.customCountdownSeconds.collectAsStateWithLifecycle()
        val customMax by settings.customMaxSeconds.collectAsStateWithLifecycle()
        // The shown mode: the saved choice, repaired against the
        // current facts. It is published for the key handlers.
        val recordMode = recordModeOf(savedMode, home, lastCameraIds)
        // Published only after the composition commits, so key handlers never see a mode from an
        // abandoned composition.
        SideEffect { graph.recordModeShown = recordMode.key }
        val viewState = rider?.view?.collectAsStateWithLifecycle()
        val runSession = viewState?.let { state ->
            state.narrow { RecordPageSession(it.sessionId, it.selectedCameraIds) }
        }?.value
        val remainingState = viewState?.let { state -> state.narrow { it.maxRemainingMs } }
        val facingState = settings.cameraFacing.collectAsStateWithLifecycle()
        val facing by facingState
        // The current session, only while it records this device alone.
        val session = runSession?.sessionId?.takeIf {
            self != null && runSession.selectedCameraIds == setOf(self)
        }
        val keyStart by graph.recordingKeyStart.collectAsStateWithLifecycle()
        // Lets the autoIdle lambda read the latest home without being rebuilt on every home
        // change.
        val currentHome by rememberUpdatedState(home)
        val autoIdleState = viewState?.let { state -> state.narrow { autoIdle(it, currentHome) } }
        // A pending key start keeps auto-add from engaging.
        val idle = keyStart == null && autoIdleState?.value == true
        // Re-runs whenever the phones, the shown mode or idleness change.
        LaunchedEffect(home.phones, recordMode, idle) { autoAdd(home, recordMode, idle, rider) }
        LaunchedEffect(controller, recordMode, session, facing) {
            // Facing is granted only for On this device with a live session of this device alone;
            // otherwise it is withdrawn with null.
            grantPageFacing(controller, recordMode, session, facingState)
        }
        // The auto-add's own hold on the choosing flag does not show the page as busy.
        val busy = choosing() && !autoToggling
        val releasingNames = home.phones
            .filter { it.id in releasing }
            .map { it.name }

        // The page object is rebuilt only when one of these keys changes.
        return remember(
            recordMode, rider, self, busy, releasingNames, localCountdown, localMax, riderCountdown, riderMax,
            customCountdown, customMax, localPicture, remainingState, session,
        ) {
            RecordPage(
                    mode = recordMode,
                    onMode = { mode -> select(mode, rider, self) },
                    onRecordHere = { recordHere(rider, self) },
                    busy = busy,
                    releasing = releasingNames,
                    localCountdownSeconds = localCountdown.coerceIn(RiderControl.SELF_COUNTDOWN_RANGE),
                    localCountdownChoices = video.pose.app.camera.AppSettings.LOCAL_COUNTDOWN_CHOICES
                        .filter { it in RiderControl.SELF_COUNTDOWN_RANGE },
                    localMaxSeconds = localMax,
                    localMaxChoices = video.pose.app.camera.AppSettings.LOCAL_MAX_CHOICES,
                    localCapMinutes = null,
                    onLocalCountdown = { settings.setLocalCountdownSeconds(it) },
                    onLocalMax = { settings.setLocalMaxSeconds(it) },
                    multiCountdownSeconds = riderCountdown,
                    multiCountdownChoices = video.pose.app.camera.AppSettings.LOCAL_COUNTDOWN_CHOICES
                        .filter { it in RiderControl.MULTI_COUNTDOWN_RANGE && it in video.pose.app.camera.AppSettings.RIDER_COUNTDOWN_SECONDS },
                    multiMaxSeconds = riderMax,
                    multiMaxChoices = MULTI_MAX_CHOICES
                        .filter { it in RiderControl.PLAN_DURATION_RANGE },
                    onMultiCountdown = { settings.setRiderCountdownSeconds(it) },
                    onMultiMax = { settings.setRiderMaxDurationSeconds(it) },
                    localCountdownCustom = TimerCustom(false, RiderControl.SELF_COUNTDOWN_RANGE, customCountdown) { settings.setCustomCountdownSeconds(it) },
                    localMaxCustom = TimerCustom(true, RiderControl.PLAN_DURATION_RANGE, customMax) { settings.setCustomMaxSeconds(it) },
                    multiCountdownCustom = TimerCustom(false, RiderControl.MULTI_COUNTDOWN_RANGE, customCountdown) { settings.setCustomCountdownSeconds(it) },
                    multiMaxCustom = TimerCustom(true, RiderControl.MULTI_DURATION_RANGE, customMax) { settings.setCustomMaxSeconds(it) },
                    remainingState = if (session != null) remainingState else null,
                    localPicture = localPicture,
                    destination = { channel, enabled, onPicture ->
                        video.pose.app.ui.home.RecordFolderSetting(graph, self, channel, enabled, onPicture)
                    },
                )
        }
    }

    /**
     * A data class, so the pair of session id and selection compares by value.
     */
    private data class RecordPageSession(
        val sessionId: String?,
        val selectedCameraIds: Set<String>,
    )

}
