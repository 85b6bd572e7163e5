package video.pose.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Request the nearby permission once, when it is blocking and has been requested.
private suspend fun nearbyPermissionEffect(
    nearbyPermission: PermissionState,
    nearbyBlocked: State<Boolean>,
    nearbyRequested: MutableState<Boolean>,
    nearbyAsked: MutableState<Boolean>,
) {
    val ask =
        nearbyBlocked.value &&
            nearbyRequested.value &&
            !nearbyAsked.value &&
            !nearbyPermission.allGranted
    if (!ask) return
    // Set before request() so a re-run cannot ask again; nothing here resets it after a denial.
    nearbyAsked.value = true
    nearbyPermission.request()
}
