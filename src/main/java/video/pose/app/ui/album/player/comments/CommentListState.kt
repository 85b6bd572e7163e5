/*
 * Keeps the comment list's scroll and follow state together with its selection, expansion and rail
 * flags. selectedId is always local state. expandedId and viaRail go to store when it is set and
 * to private Compose state otherwise. Assigning store copies no values between the two.
 */
package video.pose.app.ui.album.player.comments

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 评论列表共享状态。
 *
 * [store] 非空时 [expandedId] / [viaRail] 读写它，否则读写本实例自己的状态。
 */
@Stable
class CommentListState(
    val lazy: LazyListState,
    val follow: FollowState,
) {
    internal var store: OpenCommentRequest? = null

    /** 选中线程 id。 */
    var selectedId: String? by mutableStateOf(null)

    /** 当前展开的线程 id。**单值**。 */
    var expandedId: String?
        get() = store?.expandedId ?: own
        set(v) {
            val request = store
            if (request != null) {
                request.expandedId = v
                // The getter falls back to own when the request's id is null, so own is cleared
                // here; otherwise setting null would still read back the old local id.
                own = null
            } else own = v
        }

    private var own: String? by mutableStateOf(null)

    var viaRail: Boolean
        get() = store?.viaRail ?: ownRail
        set(v) {
            val request = store
            if (request != null) request.viaRail = v else ownRail = v
        }

    private var ownRail: Boolean by mutableStateOf(false)
}
