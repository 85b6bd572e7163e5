package video.pose.app.ui

import androidx.compose.runtime.MutableState
import video.pose.app.rider.RiderControl

/**
 * Chooses every camera in [ids] one at a time, waiting for each toggle to
 * finish before the next, then clears the choosing flag.
 */
internal suspend fun chooseAllTask(ids: Set<String>, rider: RiderControl?, choosing: MutableState<Boolean>) {
    // With a null rider, the current choice is always empty and toggles do nothing.
    try {
        ids.chooseEach({ rider?.view?.value?.selectedCameraIds ?: emptySet() }) { id -> rider?.toggleChoice(id)?.join() }
    } finally {
        // Runs on failure or cancellation too, so the choosing flag never stays set.
        choosing.value = false
    }
}

/** Toggles, one at a time, each of these cameras that [chosen] does not hold yet. */
internal suspend fun Set<String>.chooseEach(chosen: () -> Set<String>, toggle: suspend (String) -> Unit) {
    for (id in this) if (id !in chosen()) toggle(id)
}
