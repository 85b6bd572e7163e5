package video.pose.app.album

import androidx.compose.runtime.Immutable

/** A watch room's authority identity. */
@Immutable
data class WatchAuthority(
    val id: String,
    val presenterEpoch: Long,
    val contentEpoch: Long,
    val rev: Long,
    val generation: Long,
)
