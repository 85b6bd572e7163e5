package video.pose.app.album

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import video.pose.core.album.RiderAlbumSnapshot

// Reacts to album snapshots: applies changed fences of the own album and reports live updates.
internal class SnapshotCollector(
    private val clips: OfflineAlbumClips,
) : FlowCollector<RiderAlbumSnapshot> {

    override suspend fun emit(snapshot: RiderAlbumSnapshot) {
        // New fences of the own album pause the authority and settle it again
        if (snapshot.self == clips.owner && snapshot.fences != clips.fences) {
            // Stored before settling, so a failed settle is not retried by a later snapshot with
            // the same fences.
            clips.fences = snapshot.fences
            // Outside the try, so a failure here escapes emit and settle is skipped.
            clips.authority.inhibit()
            try {
                clips.authority.settle()
            } catch (failure: CancellationException) {
                throw failure
            } catch (ignored: Exception) {
                // Failures other than cancellation are ignored
            }
        }
        // Only a snapshot without a following window reports a change
        if (snapshot.window.after == null) {
            clips.changed()
        }
    }
}
