package video.pose.app.support

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The press-to-dictate state machine, with no Android in it -- the recorder, the
 * transport and the delivery are ports ([DictationRecorder], [DictationRemote], an
 * `onText` callback and an injectable clock).
 *
 * The only thing that can ever reach [onText] is [DictateResult.Text]; the clip
 * leaves through [DictationRemote.dictate] alone.
 */
class DictationController(
    private val recorder: DictationRecorder,
    private val remote: DictationRemote,
    private val scope: CoroutineScope,
    /** Whether the microphone may be used right now. */
    private val permitted: () -> Boolean,
    /** Receives the transcribed text. */
    private val onText: (String) -> Unit,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val _state = MutableStateFlow(DictationUi())
    val state: StateFlow<DictationUi> = _state.asStateFlow()

    /**
     * This is the clock reading at the press that started the current take.
     */
    private var pressedAt: Long = 0L

    /**
     * The current take. A press stamps it fresh and a cancel fast-forwards it, so a
     * late [finished] callback from an older take no longer matches and is ignored.
     */
    private var take: Long = 0L
    private var tapMode: Boolean = false

    /** Guards the state transitions, which arrive from different threads. */
    private val lock = Any()

    /**
     * Press landed. Start capture unless the machine is already past it:
     *  - [DictationPhase.TRANSCRIBING] swallows the press;
     *  - [DictationPhase.RECORDING] in tap-mode IS the stop gesture (the open clip
     *    goes out); in hold-mode the finger is already down, so a repeat is ignored;
     *  - without microphone permission, asks for it instead of recording.
     * Returns what happened, for the surface's haptics.
     */
    fun press(): DictationPress = synchronized(lock) {
        when (_state.value.phase) {
            DictationPhase.TRANSCRIBING -> DictationPress.IGNORED
            DictationPhase.RECORDING ->
                if (tapMode) {
                    // The phase moves on before stop(), so further presses are swallowed as
                    // TRANSCRIBING.
                    _state.value = DictationUi(phase = DictationPhase.TRANSCRIBING)
                    recorder.stop()
                    DictationPress.STOPPED
                } else {
                    DictationPress.IGNORED
                }
            DictationPhase.IDLE -> {
                if (!permitted()) {
                    DictationPress.NEEDS_PERMISSION
                } else {
                    // A fresh take number makes any callback still pending from an earlier take
                    // stale.
                    take += 1
                    val mine = take
                    // Every take starts as a hold, and release decides whether it becomes a tap.
                    tapMode = false
                    pressedAt = clock()
                    _state.value = DictationUi(phase = DictationPhase.RECORDING)
                    // A throw from the recorder counts as a failed start.
                    val started = runCatching {
                        // The callback carries its take number so finished can tell a stale clip
                        // from the current one.
                        recorder.start { clip -> scope.launch { finished(mine, clip) } }
                    }.getOrDefault(false)
                    if (started) {
                        DictationPress.STARTED
                    } else {
                        // No finish callback will arrive for this take: settle it here.
                        _state.value = DictationUi(notice = DictationNotice.FAILED)
                        DictationPress.IGNORED
                    }
                }
            }
        }
    }

    /**
     * Finger up. If the press lasted only a tap the take STAYS open -- the clip ends
     * on the next press. A real hold ([HOLD_MS]) sends what was captured.
     */
    fun release() {
        synchronized(lock) {
            // Once in tap mode, releases are ignored, and only the next press stops the clip.
            if (_state.value.phase != DictationPhase.RECORDING || tapMode) return
            // Pressed at 1000 and released at 1200 is 200 ms, below 350, so it is a tap and the
            // mic stays open.
            if (clock() - pressedAt < HOLD_MS) {
                tapMode = true
                return
            }
            _state.value = DictationUi(phase = DictationPhase.TRANSCRIBING)
            recorder.stop()
        }
    }

    /** The permission prompt was denied: say so and stay usable. */
    fun permissionDenied() {
        // This replaces the whole state, so the phase returns to IDLE as well.
        _state.value = DictationUi(notice = DictationNotice.PERMISSION)
    }

    /**
     * The surface was left mid-take. The clip is discarded unsent.
     */
    fun cancel() {
        synchronized(lock) {
            if (_state.value.phase != DictationPhase.RECORDING) return
            // Bumping the take turns the cancelled recording's finish callback stale, so its clip
            // is never sent.
            take += 1
            // A failing recorder must not stop the cancel from settling the state.
            runCatching { recorder.cancel() }
            _state.value = DictationUi()
        }
    }

    /** A notice has been shown; let it go. */
    fun clearNotice() {
        // Only the notice is dropped and the phase is kept; with no notice the same value is
        // returned.
        _state.update { if (it.notice != null) it.copy(notice = null) else it }
    }

    private fun finished(mine: Long, clip: DictationClip?) {
        synchronized(lock) {
            // A stale take's callback: ignore it quietly.
            if (mine != take) return
            // No clip means nothing was heard; [DictationClip.FAILED] means the
            // recording broke.
            if (clip == null || clip == DictationClip.FAILED) {
                // Either case settles to IDLE with a notice, and nothing is sent.
                _state.value =
                    DictationUi(notice = if (clip == null) DictationNotice.UNHEARD else DictationNotice.FAILED)
                return
            }
            // Set here too in case the clip arrives while the phase is still RECORDING.
            _state.value = DictationUi(phase = DictationPhase.TRANSCRIBING)
            scope.launch {
                // The request runs outside the lock, and its outcome always settles to IDLE, with
                // a null notice on success.
                val notice = deliver(remote.dictate(clip.ogg))
                _state.value = DictationUi(notice = notice)
            }
        }
    }

    /**
     * Settle a transcription into a notice and, on success, hand the text to
     * [onText]. A blank [DictateResult.Text] counts as nothing heard.
     */
    private fun deliver(result: DictateResult): DictationNotice? = when (result) {
        is DictateResult.Text ->
            if (result.text.isBlank()) {
                DictationNotice.UNHEARD
            } else {
                onText(result.text.trim())
                null
            }
        is DictateResult.Refused -> when (result.status) {
            // Only 429 and 413 get their own notices, and any other refusal status reads as
            // FAILED.
            429 -> DictationNotice.TOO_MANY
            413 -> DictationNotice.TOO_LONG
            else -> DictationNotice.FAILED
        }
        DictateResult.Transient -> DictationNotice.FAILED
    }

    companion object {
        /** Below this a press is a tap (the take stays open), at or above it a hold. */
        const val HOLD_MS: Long = 350
    }
}
