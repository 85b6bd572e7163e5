package video.pose.app.ui.album

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import video.pose.app.album.ClipKey
import video.pose.app.album.RunMark
import video.pose.app.album.RunMarks
import video.pose.app.ui.t

/** The player's mark row, long pressed: [mark] at [ms] as the edit sheet holds it. */
internal fun playerMarkAt(mark: RunMark, ms: Long?): MarkAt = mergedMarks(emptyList(), listOf(mark)) { ms ?: 0L }.single().copy(ms = ms)

/**
 * The clip player's edit of the mark in [sheet]: Save keeps the typed text and Remove removes the mark (both in
 * [marks]); either closes it once done, and a failure keeps it open with its error.
 */
@Composable
internal fun PlayerMarkEdit(marks: RunMarks, key: ClipKey, rider: String, sheet: MutableState<MarkAt?>) {
    val mark = sheet.value?.shared ?: return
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
        EditMarkDialog(
            busy, error, mark.text, onDismiss = { sheet.value = null },
            onSave = { text -> run { editMarkTextThenClearSheet(marks, key, rider, mark, text, sheet) } },
            onRemove = { run { removeMarkThenClearSheet(marks, key, rider, mark, sheet) } },
        )
    }
}
