package video.pose.app.rider

import kotlinx.coroutines.CoroutineScope
import video.pose.core.media.PlaybackTarget
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayRun

/** Where a replay session reads its manifest pages and, from a nearby camera, its asset bytes. */
interface ReplayFeed {
    enum class Source { SELECTING, CLOUD, NEARBY }

    val source: Source

    /** How long the follow loop waits for a manual wake between pages. */
    val pollMs: Long get() = 500

    val manifestRefreshMs: Long

    suspend fun page(after: String?): ReplayManifestResult

    /** The asset's bytes when this feed serves them, else null. */
    suspend fun bytes(asset: ReplayAsset): ByteArray?

    /** A read of this feed's bytes failed; only a feed that serves bytes reacts. */
    fun bytesUnavailable() {}

    fun close()

    /** Opens the feed of a run, or null to fall back to the run's cloud manifest. */
    fun interface Factory {
        fun open(
            run: ReplayRun,
            scope: CoroutineScope,
            cloudOnly: Boolean,
            freshLive: Boolean,
            denied: (ReplayManifestResult) -> Unit,
            wake: () -> Unit,
        ): ReplayFeed?
    }

    /** Opens the feed of any playback target, or null when the run factory should be asked. */
    fun interface TargetFactory {
        fun open(
            target: PlaybackTarget,
            scope: CoroutineScope,
            cloudOnly: Boolean,
            freshLive: Boolean,
            denied: (ReplayManifestResult) -> Unit,
            wake: () -> Unit,
        ): ReplayFeed?
    }
}
