package video.pose.app.ui.album

import androidx.compose.runtime.MutableIntState

/**
 * Releases the lease when it was not admitted while a playback generation is still set,
 * resetting the generation first.
 */
internal fun releaseStaleLease(
    admittedNow: Boolean,
    lease: ArchiveDecoderLease?,
    generation: MutableIntState,
) {
    // Only a lease that is no longer admitted while a generation is still set gets released.
    if (!admittedNow && generation.intValue != 0) {
        // Zeroing first means a repeat call sees 0 and skips, so release runs once.
        generation.intValue = 0
        lease?.release()
    }
}
