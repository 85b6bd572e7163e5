package video.pose.app.ui.album

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import video.pose.app.album.ClipKey
import video.pose.app.album.RunKey
import video.pose.app.album.RunMark
import video.pose.app.album.RunMarks
import video.pose.app.album.annotation.AnnotationVoice
import video.pose.app.speech.SpeechSource
import video.pose.app.speech.SpeechStatus
import video.pose.app.speech.SpeechTranscriptsController
import video.pose.app.ui.t

/** The player's mark row, long pressed: [mark] at [ms] as the edit sheet holds it. */
internal fun playerMarkAt(mark: RunMark, ms: Long?): MarkAt = mergedMarks(emptyList(), listOf(mark)) { ms ?: 0L }.single().copy(ms = ms)

/**
 * The clip player's edit of the mark in [sheet]: Save keeps the typed text and Remove removes the mark (both in
 * [marks]); either closes it once done, and a failure keeps it open with its error. A mark with a voice note opens in
 * MarkSheet, whose play button plays the note through [voice] (fetched from the server when it isn't here); a note
 * without text shows its words as [notes] transcribe them, and Re-transcribe asks for them again. [name] names the
 * mark's creator in the sheet's title.
 */
@Composable
internal fun PlayerMarkEdit(marks: RunMarks, key: ClipKey, rider: String, sheet: MutableState<MarkAt?>, voice: AnnotationVoice? = null,
                            notes: SpeechTranscriptsController? = null, name: (String) -> String = { it }) {
    val at = sheet.value ?: return
    val mark = at.shared ?: return
    val scope = rememberCoroutineScope()
    key(mark.id) {
        var busy by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf<String?>(null) }
        fun run(block: suspend () -> Unit) {
            busy = true
            error = null
            scope.launch {
                try {
                    block()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    error = t("Couldn\u2019t save", "无法保存")
                } finally {
                    busy = false
                }
            }
        }
        val audio = mark.audio
        if (audio != null && voice != null) {
            val playing by voice.playing.collectAsState()
            val source = remember { SpeechSource.Annotation(rider, key.sessionId, key.runId, mark.id) }
            DisposableEffect(notes) {
                setNoteTranscriptsVisible(true, notes, listOf(source))
                onDispose { setNoteTranscriptsVisible(false, notes, emptyList()) }
            }
            val words = (notes?.items ?: remember { MutableStateFlow(emptyMap()) }).collectAsState().value[source.key]
            MarkSheet(markCaptionText(at, 0L, name),
                markNoteWords(mark.text.ifBlank { words?.text.orEmpty() }, audio, words?.status == SpeechStatus.PENDING) +
                    error?.let { "\n$it" }.orEmpty(), canRemove = true, busy,
                onRemove = { run { removeMarkThenClearSheet(marks, key, rider, mark, sheet) } },
                onDismiss = { voice.stopPlaying(); sheet.value = null },
                voice = MarkSheetVoice(markVoiceLength(audio.durationMs), playing, onPlay = {
                    if (playing) voice.stopPlaying()
                    else scope.launch { if (!voice.play(RunKey(rider, key), mark)) error = t("Voice note unavailable", "语音评论暂不可用") }
                }, onReRecognize = notes?.let { { it.recognizeAgain(source) } }),
                onSaveText = { text -> run { editMarkTextThenClearSheet(marks, key, rider, mark, text, sheet) } },
                conflict = mark.editConflict, editSeed = mark.text)
        } else EditMarkDialog(
            busy, error, mark.text, onDismiss = { sheet.value = null },
            onSave = { text -> run { editMarkTextThenClearSheet(marks, key, rider, mark, text, sheet) } },
            onRemove = { run { removeMarkThenClearSheet(marks, key, rider, mark, sheet) } },
        )
    }
}
