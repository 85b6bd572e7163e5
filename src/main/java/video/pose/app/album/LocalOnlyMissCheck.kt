package video.pose.app.album

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Decides whether a local-only miss is admitted: media of this device always is;
 * a copy of another camera only when its row came from an exchange other than
 * "self", was published, and [OwnLocalAlbumSource.copyAdmitted] accepts it.
 * The read hold is released once the check is done.
 */
internal class LocalOnlyMissCheck(
    private val key: AlbumReadKey,
    private val owner: OwnLocalAlbumSource,
) : suspend (CoroutineScope) -> Boolean {
    override suspend operator fun invoke(scope: CoroutineScope): Boolean {
        if (key.cameraId == owner.deviceId) return true // own media
        // Without a read hold the copy is not read and counts as not admitted.
        val hold = owner.copyReadHold(key) ?: return false
        try {
            val row =
                owner.db.albumDao().copy(owner.deviceId, key.sessionId, key.runId, key.cameraId)
                    ?: return false
            // A row with no exchange or with "self" is rejected.
            if (row.exchangeId == null || row.exchangeId == "self") return false
            val held = owner.published(row, key) ?: return false
            // An exception from the admission check other than cancellation counts as rejection.
            return runCatching { owner.copyAdmitted(held.row) }
                .onFailure { e -> if (e is CancellationException) throw e }
                .getOrDefault(false)
        } finally {
            // Close failures are swallowed so they never replace the result or the body's
            // exception.
            runCatching { hold.closeResource() }
        }
    }
}
