package video.pose.app.ui.album

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import video.pose.app.ui.album.compare.CompareGroupController

/**
 * Runs one download attempt; the retrying flag is cleared on every exit path, including
 * failures and cancellation. The attempt counter is bumped only when the held controller is
 * still the current one, the group is not stopped and admission is still granted.
 */
internal suspend fun runDownloadAttempt(
    onDownload: (suspend (CompareSource) -> Unit)?,
    source: CompareSource,
    controllerNow: State<CompareGroupController?>,
    held: CompareGroupController,
    stoppedNow: State<Boolean>,
    admittedNowLive: State<() -> Boolean>,
    attempt: MutableIntState,
    retrying: MutableState<Boolean>,
) {
    // If onDownload throws, the attempt is not bumped and the exception propagates after the
    // finally.
    try {
        // A null onDownload skips the download but still bumps the attempt when all three checks
        // pass.
        onDownload?.invoke(source)
        // A request finishing after the controller was replaced or the group was stopped
        // must not bump the attempt of a different player.
        if (controllerNow.value === held && !stoppedNow.value && admittedNowLive.value()) attempt.intValue += 1
    } finally {
        retrying.value = false
    }
}
