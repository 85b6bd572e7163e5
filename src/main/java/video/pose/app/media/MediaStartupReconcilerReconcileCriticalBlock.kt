package video.pose.app.media

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Marks every stream that was still WRITING at the last process exit as
 * ABANDONED. For each stream whose row actually changed, its id is added to
 * [abandoned] and an `inventory.sweep` recovery cursor is stored.
 */
internal suspend fun MediaStartupReconciler.reconcileCriticalBlock(
    reached: List<MediaStreamRow>,
    abandoned: MutableList<String>,
    cameraId: String,
) {
    for (stream in reached) {
        // Checked before each row, so cancellation stops between updates. Rows ended earlier stay
        // ended and keep their stored cursors.
        currentCoroutineContext().ensureActive()
        val changed = dao.endStream(
            streamId = stream.streamId,
            status = "ABANDONED",
            endedElapsedMs = nowElapsedMs(),
            endReason = MediaStartupReconciler.GAP_REASON,
        )
        // A count other than 1 means this call did not change the row, so it gets no abandoned
        // entry and no cursor.
        if (changed == 1) {
            abandoned += stream.streamId
            dao.putRecoveryCursor(
                MediaRecoveryCursorRow("$cameraId#inventory.sweep:${stream.streamId}", 1),
            )
        }
    }
}
