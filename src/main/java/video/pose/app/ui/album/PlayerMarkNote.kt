/*
 * Holds the clip player's mark while it is being composed, and draws the row that composes it.
 * PlayerMarkNote keeps the typed text and the voice note's take, sealed capture, recording state
 * and elapsed time as Compose state. PlayerMarkComposer writes to that state as the user types,
 * records, plays or discards, and save later reads it. A recording starts as a take from
 * AnnotationVoice.begin, and NoteTakeEffects reports its ui state and elapsed time. When the take
 * ends, NoteTakeEffects hands back a capture (SEALED) or null (FAILED). save builds a
 * SaveMarkAction from the state at that moment, clears the text at once and runs the action in the
 * caller's scope.
 */
package video.pose.app.ui.album

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import video.pose.app.album.ClipKey
import video.pose.app.album.ClipReviews
import video.pose.app.album.EmptyRunMarks
import video.pose.app.album.MarkDrawing
import video.pose.app.album.RunMarkStorageFull
import video.pose.app.album.RunMarks
import video.pose.app.album.annotation.AnnotationAudioCapture
import video.pose.app.album.annotation.AnnotationSeed
import video.pose.app.album.annotation.AnnotationVoice
import video.pose.app.ui.GhostButton
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** The clip player's mark as it is composed: its text and the voice note recorded for it (a take, sealed into a capture). */
internal class PlayerMarkNote {
    /**
     * The typed text; save empties it before the action has run, so the composer clears at once.
     */
    var text by mutableStateOf("")
    /**
     * The recording in progress, or null when there is none or begin answered null; starting a new
     * recording discards the take held here first.
     */
    val take = mutableStateOf<AnnotationVoice.Take?>(null)
    /**
     * Set through onSealed when the take ends; its durationMs is shown rounded to whole seconds,
     * so 1499 ms shows as 1 and 1500 ms as 2.
     */
    val capture = mutableStateOf<AnnotationAudioCapture?>(null)
    /**
     * Drives both the composer's voice controls and whether Add mark is enabled; discarding puts
     * it back to IDLE.
     */
    val ui = mutableStateOf(MarkVoiceUi.IDLE)
    /**
     * Fed by NoteTakeEffects' onElapsed while recording.
     */
    var elapsedMs by mutableLongStateOf(0L)

    /** Keeps the mark at [target] through SaveMarkAction: the text, [drawing] and the voice note, which is then let go. */
    fun save(scope: CoroutineScope, voice: AnnotationVoice?, marks: RunMarks, reviews: ClipReviews, key: ClipKey, rider: String,
             cameraId: String, target: ReviewFrame, drawing: MarkDrawing?, notice: MutableState<String?>) {
        // Passes the take as it is now, and also the take, capture and ui holders themselves, so
        // the action can still reach and reset the voice note after the text below is cleared.
        val save = SaveMarkAction(voice, sharedMarksOn(marks), take.value, marks, key, rider, cameraId, target, text, drawing, reviews,
            notice, take, capture, ui)
        // The text has already gone into the action, so clearing it here does not change what gets
        // saved.
        text = ""
        scope.launch {
            try {
                // Runs the action with the launched coroutine's scope.
                save(this)
            } catch (e: RunMarkStorageFull) {
                // Only RunMarkStorageFull becomes a notice here; no other failure is caught in
                // this block.
                notice.value = t("No room to keep the mark", "没有空间保存标记")
            }
        }
    }
}

/**
 * The player's Mark row: MarkComposer's text and voice note over [voice] (recorded from the frame [seed] names once the
 * microphone may be used, stopped, played back or removed), and Add mark, which hands the mark to [onAdd].
 */
@Composable
internal fun PlayerMarkComposer(
    note: PlayerMarkNote,
    voice: AnnotationVoice?,
    enabled: Boolean,
    limit: MarkTextLimit,
    seed: () -> AnnotationSeed?,
    onAdd: () -> Unit,
    onNotice: (String) -> Unit,
) {
    // Context for the permission check below.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once when first composed; after that it changes only through the permission request's
    // result.
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // The request's answer updates granted, which lifts voiceBlocked on the next composition.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    val ui = note.ui.value
    // NoteTakeEffects is told to record only while ui is RECORDING; a null capture from onSealed
    // marks the note FAILED.
    NoteTakeEffects(note.take.value, voice, ui == MarkVoiceUi.RECORDING, onUi = { note.ui.value = it },
        onSealed = { capture ->
            note.capture.value = capture
            note.ui.value = if (capture != null) MarkVoiceUi.SEALED else MarkVoiceUi.FAILED
        }, onElapsed = { note.elapsedMs = it })
    val capture = note.capture.value
    // Without a voice, a remembered flow of false stands in, so playing reads false and play only
    // starts playback.
    val playing by (voice?.playing ?: remember { MutableStateFlow(false) }).collectAsState()
    Row(Modifier.fillMaxWidth().padding(end = Pose.gutter), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            MarkComposer(
                MarkDraft(text = note.text), enabled, onText = { note.text = it }, onDone = { onAdd() },
                voice = MarkVoiceDraft(ui, note.elapsedMs, capture != null, capture?.let { ((it.durationMs + 500) / 1000).toInt() }, playing),
                onVoiceRecord = voice?.let { v ->
                    {
                        // The seed is read when the button is tapped, not when the row is
                        // composed; with no frame, nothing is recorded and a notice is shown.
                        val at = seed()
                        if (at == null) onNotice(t("No frame to mark yet", "还没有可标记的画面"))
                        else scope.launch {
                            // Only one take is kept: any earlier take is discarded before begin is
                            // called.
                            note.take.value?.let { v.discard(it) }
                            val take = v.begin(at)
                            note.take.value = take
                            // begin can answer null; the row then shows the failure instead of
                            // recording.
                            if (take == null) note.ui.value = MarkVoiceUi.FAILED
                        }
                    }
                },
                onVoiceStop = { note.take.value?.recorder?.signalStop() },
                onVoicePlay = { if (playing) voice?.stopPlaying() else capture?.let { voice?.play(it) } },
                onVoiceDiscard = {
                    note.take.value?.let { take -> scope.launch { voice?.discard(take) } }
                    note.take.value = null
                    note.capture.value = null
                    note.ui.value = MarkVoiceUi.IDLE
                },
                voiceBlocked = !granted, onVoiceBlocked = { permission.launch(Manifest.permission.RECORD_AUDIO) },
                textLimit = limit,
            )
        }
        // A note still recording counts toward Add mark, so blank text with ui RECORDING enables
        // the button, as does a sealed note.
        GhostButton(t("Add mark", "添加标记"), onAdd,
            enabled = enabled && (note.text.isNotBlank() || ui == MarkVoiceUi.SEALED || ui == MarkVoiceUi.RECORDING))
    }
}

/** Shared marks (a rider's marks kept with their drawings and voice notes) are on unless the player has none. */
internal fun sharedMarksOn(marks: RunMarks): Boolean = marks !== EmptyRunMarks
