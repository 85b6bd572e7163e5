package video.pose.app.ui.home

import androidx.compose.runtime.State

/**
 * Facts shown over the local camera's preview. `timing` is the observed state
 * itself rather than a value copied from it.
 */
data class LocalHudFacts(
    val countdown: Int? = null,
    val recordingMs: Long? = null,
    val fullScreen: Boolean = false,
    val cameraBusy: Boolean = false,
    val remainingMs: Long? = null,
    val side: Boolean = false,
    val timing: State<RecordTiming>? = null,
)
