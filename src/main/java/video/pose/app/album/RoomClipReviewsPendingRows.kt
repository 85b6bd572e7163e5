package video.pose.app.album

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Emits the current principal's pending metadata rows, or an empty list when no principal is signed in.
 */
internal suspend fun RoomClipReviews.pendingRows(collector: FlowCollector<List<ClipMetadataSyncRow>>) {
    val principal = currentPrincipal()
    // The principal is read once at collection; a later sign-in keeps the empty flow until
    // collection restarts.
    val flow = principal?.let { db.clipMetadataDao().observeRows(pendingMetadataOwner(owner, it)) } ?: flowOf(emptyList())
    collector.emitAll(flow)
}
