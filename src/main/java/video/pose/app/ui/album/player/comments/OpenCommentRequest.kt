package video.pose.app.ui.album.player.comments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A request to open the thread [ref], with [expandedId] pre-opened and [viaRail] set. */
class OpenCommentRequest {
    /**
     * Compose state: composables reading these recompose when a request arrives.
     */
    var ref by mutableStateOf<ThreadRef?>(null)
    var expandedId by mutableStateOf<String?>(null)
    var viaRail by mutableStateOf(false)
}
