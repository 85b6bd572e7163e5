/*
 * Returns true only when the phase is settled, no recheck is owed, and held(access) is non-null,
 * nothing is runnable, or the phase is named paused.
 */
package video.pose.app.media.originals

import video.pose.app.media.OriginalUploadCounts

internal class UploaderSliceCheck(private val uploader: Uploader) {
    suspend operator fun invoke(phase: Uploader.Phase, owed: Uploader.Recheck, counts: OriginalUploadCounts, access: UploadAccess): Boolean =
        phase.settled && owed == Uploader.Recheck.NONE &&
            (uploader.held(access) != null || counts.runnable == 0L || phase.name == "paused")
}
