package video.pose.app.ui.album

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Closes zoom unless the top actions are shown. */
internal class ZoomClose(
    private val topActions: Boolean,
    private val zoomOpen: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // topActions is a plain value captured at construction, not read live.
        if (!topActions) zoomOpen.value = false
    }
}
