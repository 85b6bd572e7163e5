package video.pose.app.album.nearby

import java.util.concurrent.ConcurrentHashMap
import video.pose.app.album.AlbumNearby
import video.pose.core.media.PlaybackTarget
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayRun

// Fetches live and preview pages and live bytes from a nearby peer.
class NearbyAlbumSource(
    private val nowMs: () -> Long,
    private val report: (String) -> Unit,
) : AlbumNearby {
    @Volatile
    private var connection: Connection? = null

    /** Owners known not to serve live requests; those are answered without connecting. */
    private val liveUnsupported = ConcurrentHashMap.newKeySet<String>()

    /** As [liveUnsupported], for the preview path. */
    private val previewUnsupported = ConcurrentHashMap.newKeySet<String>()

    /**
     * One page of the preview target's manifest, requested live from its
     * owner's peer. An owner in [previewUnsupported] is answered without
     * connecting; an unreachable owner or a failed exchange is unreachable.
     */
    suspend fun previewPage(
        target: PlaybackTarget.Preview,
        after: String?,
        wait: Boolean = true,
        startAtLiveEdge: Boolean = false,
    ): ReplayManifestResult {
        // Starting at the live edge ignores any resume cursor, so a non-empty after with
        // startAtLiveEdge throws IllegalArgumentException instead of being silently dropped.
        require(!startAtLiveEdge || after.isNullOrEmpty()) { "a live edge start has no cursor" }
        if (target.owner in previewUnsupported) return ReplayManifestResult.Unreachable(PREVIEW_UNSUPPORTED)
        val held = connected(target.owner, wait = wait, patient = wait, live = true)
            ?: return ReplayManifestResult.Unreachable(UNAVAILABLE)
        return exchange(held) { channel ->
            AlbumWire.PREVIEW_MANIFEST.send(channel, PreviewManifestRequest(paths = target.paths, after = after, startAtLiveEdge = startAtLiveEdge))
            val reply = if (
                AlbumWire.PREVIEW_MANIFEST_REPLY.receive(channel).verdict == AlbumWire.VERDICT_UNSUPPORTED
            ) {
                // Remembered for the life of this source, so later previews for this owner return
                // at once without connecting.
                previewUnsupported += target.owner
                ReplayManifestResult.Unreachable(PREVIEW_UNSUPPORTED)
            } else {
                ReplayManifestResult.Page(AlbumWire.PREVIEW_ASSET_PAGE.receive(channel))
            }
            // DONE is sent on both branches, after the reply is fully read, so an unsupported
            // verdict ends the exchange the same way as a page.
            AlbumWire.DONE.send(channel, DoneMarker)
            reply
        } ?: ReplayManifestResult.Unreachable(FAILED)
    }

    /**
     * One page of the run's live segment manifest, requested live from its
     * camera. An owner in [liveUnsupported] is answered without connecting;
     * [wait] also decides whether the connection attempt is patient.
     */
    suspend fun livePage(
        run: ReplayRun,
        after: String?,
        wait: Boolean = false,
        startAtLiveEdge: Boolean = false,
    ): ReplayManifestResult {
        require(!startAtLiveEdge || after.isNullOrEmpty()) { "a live edge start has no cursor" }
        if (run.owner in liveUnsupported) return ReplayManifestResult.Unreachable(UNSUPPORTED)
        val held = connected(run.owner, wait = wait, patient = wait, live = true)
            ?: return ReplayManifestResult.Unreachable(UNAVAILABLE)
        return exchange(held) { channel ->
            val request = LiveSegmentManifestRequest(
                sessionId = run.key.sessionId,
                runId = run.key.runId,
                after = after,
                startAtLiveEdge = startAtLiveEdge,
            )
            AlbumWire.LIVE_SEGMENT_MANIFEST.send(channel, request)
            val reply: ReplayManifestResult = if (AlbumWire.LIVE_SEGMENT_REPLY.receive(channel).verdict == AlbumWire.VERDICT_UNSUPPORTED) {
                // Later livePage and liveBytes calls for this owner skip connecting; the set is
                // concurrent because calls may run at once.
                liveUnsupported += run.owner
                ReplayManifestResult.Unreachable(UNSUPPORTED)
            } else {
                ReplayManifestResult.Page(AlbumWire.SEGMENT_ASSET_PAGE.receive(channel))
            }
            AlbumWire.DONE.send(channel, DoneMarker)
            reply
        } ?: ReplayManifestResult.Unreachable(FAILED)
    }

    /**
     * Live bytes of a segment, fetched from its camera. Null when the asset's
     * size is out of range, the owner does not serve live requests, or the
     * owner cannot be reached.
     */
    suspend fun liveBytes(
        run: ReplayRun,
        asset: ReplayAsset,
        wait: Boolean = true,
        onDenied: ((ReplayManifestResult.Refused) -> Unit)? = null,
    ): ByteArray? {
        // Logged before the checks, so rejected requests still show a queued event.
        report("event=live_bytes stage=queued asset=${asset.assetId} at=${nowMs()}")
        // Only sizes from 1 to 67,108,864 bytes are fetched; a zero or larger size returns null
        // before any connection.
        if (asset.sizeBytes !in 1L..MAX_LIVE_BYTES) return null
        if (run.owner in liveUnsupported) return null
        // patient follows wait, so wait=false makes a single quick attempt.
        val held = connected(run.owner, wait = wait, patient = wait, live = true) ?: return null
        return exchange(held) { channel ->
            liveTransfer(
                channel,
                held,
                AlbumWire.getLive(run.key.sessionId, run.key.runId, asset.assetId),
                asset,
                onDenied,
            )
        }
    }
}

/**
 * One shared marker instance is sent for every exchange.
 */
private val DoneMarker = PreviewDone()

/**
 * Reason strings carried by Unreachable, one per failure kind.
 */
private const val UNAVAILABLE = "nearby_unavailable"
private const val FAILED = "nearby_failed"
private const val UNSUPPORTED = "nearby_live_unsupported"
private const val PREVIEW_UNSUPPORTED = "nearby_preview_unsupported"

// Largest asset fetched by a live byte read: 64 MiB.
private const val MAX_LIVE_BYTES = 67_108_864L
