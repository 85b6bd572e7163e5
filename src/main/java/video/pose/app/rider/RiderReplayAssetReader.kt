package video.pose.app.rider

import java.util.concurrent.ConcurrentHashMap

import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayRun

/** Reads a replay asset: prefers the kept copy for the run and records it as offered, else reads the session feed. */
internal class RiderReplayAssetReader(
    private val run: ReplayRun?,
    private val session: RiderReplay.Session,
    private val replay: RiderReplay,
    private val keptOffered: ConcurrentHashMap.KeySetView<String, Boolean>?,
) {
    /**
     * The session feed is read when there is no run, no kept port, or the kept port returns null.
     * Only a kept hit records the asset id.
     */
    suspend operator fun invoke(asset: ReplayAsset): ByteArray? =
        run?.let { candidate -> replay.ports.kept?.invoke(candidate, asset) }?.also {
            keptOffered!!.add(asset.assetId)
        } ?: session.feed.bytes(asset)
}
