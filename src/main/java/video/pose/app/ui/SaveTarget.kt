package video.pose.app.ui

import android.graphics.Bitmap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import video.pose.app.media.originals.OriginalsMount
import video.pose.app.ui.target.TARGET_SNOW_BRIGHT_COPY
import video.pose.core.target.NormalizedBox

internal suspend fun saveTarget(
    targetMount: OriginalsMount?,
    person: NormalizedBox?,
    upper: NormalizedBox?,
    lower: NormalizedBox?,
    targetImage: Bitmap?,
    targetEditId: String?,
    setTargetBusy: (Boolean) -> Unit,
    setTargetError: (String?) -> Unit,
    setTargetEditId: (String?) -> Unit,
    setTargetHistoryRequested: (Boolean) -> Unit,
    setScreen: (Screen) -> Unit,
) {
    // A missing image, box or mount returns before the busy flag is set.
    val image = targetImage ?: return
    if (person == null || upper == null || lower == null) return
    val mount = targetMount ?: return
    setTargetBusy(true)
    setTargetError(null)
    try {
        val settings = mount.targetSettings
        // The save completes before the probe runs, so a bright result never blocks it.
        settings.saveImage(image, person, upper, lower, targetEditId)
        // The saved image is probed off the main thread; the probe swallows
        // its own failures, so it only adds an inline warning.
        val brightAsSnow = withContext(Dispatchers.Default) {
            checkBrightAsSnow(image, person, upper, lower)
        }
        if (brightAsSnow) {
            // The warning reuses the error text, yet navigation to the list still proceeds.
            setTargetError(TARGET_SNOW_BRIGHT_COPY)
        }
        setTargetEditId(null)
        setTargetHistoryRequested(false)
        setScreen(Screen.TARGET_LIST)
    } catch (error: Exception) {
        // On failure the edit id and screen stay unchanged.
        setTargetError(error.message ?: t("Could not save the target.", "目标保存失败。"))
    } finally {
        // Cleared on every path, including failures.
        setTargetBusy(false)
    }
}
