package video.pose.app.ui.album

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import video.pose.app.album.annotation.AnnotationAudioCapture
import video.pose.app.album.annotation.AnnotationAudioState
import video.pose.app.album.annotation.AnnotationVoice

/**
 * The side effects that run a live take: forward the recorder's state to the editor, tick the
 * timer while recording, signal the recorder to stop when the lifecycle stops, and hand the take
 * to the voice when leaving the composition.
 */
@Composable
internal fun NoteTakeEffects(
    take: AnnotationVoice.Take?,
    voice: AnnotationVoice?,
    recording: Boolean,
    onUi: (MarkVoiceUi) -> Unit,
    onSealed: (AnnotationAudioCapture?) -> Unit,
    onElapsed: (Long) -> Unit,
) {
    // The recorder's state drives the editor's display; a sealed take is handed back as a capture.
    LaunchedEffect(take) {
        // A null take means nothing is live; since take is the key, collection starts again once a
        // take arrives.
        val active = take ?: return@LaunchedEffect
        active.recorder.state.collect { state ->
            when (state) {
                // Idle leaves the editor's display as it is.
                AnnotationAudioState.Idle -> {}
                is AnnotationAudioState.Recording -> onUi(MarkVoiceUi.RECORDING)
                is AnnotationAudioState.Sealing -> onUi(MarkVoiceUi.SEALING)
                is AnnotationAudioState.Sealed -> onSealed(voice?.sealed(active))
            }
        }
    }
    // The recorder has no clock; the editor ticks it only while recording.
    LaunchedEffect(take, recording) {
        val active = take ?: return@LaunchedEffect
        // recording is fixed for this launch, so the loop ends only when a change of either key
        // cancels it.
        while (recording) {
            onElapsed(active.recorder.elapsedMs())
            // Four updates a second, e.g. 1000, 1250, 1500 ms.
            delay(250L)
        }
    }
    // Held as state so the effects below read the latest take without re-keying: the stop
    // observer registers once per lifecycle and still covers a take started later.
    val heldTake by rememberUpdatedState(take)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        // Stopping the lifecycle signals the current take's recorder to stop.
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) {
                    // heldTake is read when the event fires, so a take started after registering
                    // is still stopped.
                    heldTake?.recorder?.signalStop()
                }
            }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Leaving the composition hands the held take to the voice for a later discard.
    DisposableEffect(voice) {
        onDispose {
            // Reads the take at disposal time, so the latest take is handed over, not the one
            // present when voice was set.
            heldTake?.let { voice?.discardLater(it) }
            // Playback stops along with the editor.
            voice?.stopPlaying()
        }
    }
}
