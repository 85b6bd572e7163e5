package video.pose.app.ui.album

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable compare re-lock state: `locked` is the locked key or null,
 * `backToPlayer` marks a return to the player, and `atUs` / `backAtUs`
 * are clock positions in microseconds.
 */
class PlayerCompareDoor {
    /**
     * Snapshot state, so composables reading these fields recompose when they are written.
     */
    var locked by mutableStateOf<String?>(null)
    var backToPlayer by mutableStateOf(false)
    var atUs by mutableStateOf(0L)
    var backAtUs by mutableStateOf<Long?>(null)
}
