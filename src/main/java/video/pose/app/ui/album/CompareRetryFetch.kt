/*
 * Once resolve answers are held and auto-fetch is on, launches a download for every non-archived
 * source whose pane still waits. It then waits a retry delay sized by the attempt count and may
 * bump the counter.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import video.pose.app.ui.album.compare.CompareGroupController

private class CompareRetryFetch(
    private val autoFetch: Boolean,
    private val sources: List<CompareSource>,
    private val controller: CompareGroupController,
    private val controllerNow: State<CompareGroupController>,
    private val stoppedNow: State<Boolean>,
    private val admittedNowLive: State<() -> Boolean>,
    private val answersDelegate: MutableState<List<CompareResolveResult>?>,
    private val scope: CoroutineScope,
    private val onDownload: (suspend (CompareSource) -> Unit)?,
    private val attemptDelegate: MutableIntState,
) {
    suspend operator fun invoke() {
        // Null means no answers yet, so nothing runs.
        val held = answersDelegate.value ?: return
        if (!autoFetch) return
        // Answers pair with sources by index; a missing answer reaches comparePaneWaits as null.
        val waiting = sources.filterIndexed { index, source ->
            source !is CompareSource.Archived &&
                comparePaneWaits(held.getOrNull(index))
        }
        if (waiting.isEmpty()) return
        // Each launch returns at once, so the delay below runs while downloads proceed.
        waiting.forEach { source ->
            scope.launch { DownloadAttempt(onDownload, source).invoke() }
        }
        delay(compareRetryDelayMs(attemptDelegate.intValue))
        // These are read after the delay, so a controller swap, stop or lost admission meanwhile
        // leaves the counter unchanged.
        if (
            controllerNow.value === controller &&
            !stoppedNow.value &&
            admittedNowLive.value.invoke()
        ) {
            attemptDelegate.intValue = attemptDelegate.intValue + 1
        }
    }
}
