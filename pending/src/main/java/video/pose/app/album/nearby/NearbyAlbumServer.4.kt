package video.pose.app.album.nearby

import kotlinx.coroutines.withTimeout
import video.pose.core.interval.CameraInstant
import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.PreviewKey
import video.pose.core.interval.PreviewLease
import video.pose.core.interval.RunKey
import video.pose.core.media.CameraRunSelector
import video.pose.core.media.PlaybackTarget
import video.pose.core.media.ReplayManifestWire
import video.pose.core.media.ReplayRun
import video.pose.core.media.SealedAsset
import video.pose.core.transfer.SecureChannel

class NearbyAlbumServer(
    private val cameraId: String,
    private val execution: suspend (RunKey) -> IntervalExecution?,
    private val selector: CameraRunSelector,
    private val read: (SealedAsset) -> ByteArray?,
    private val recording: () -> Boolean,
    private val nowMs: () -> Long,
    private val report: (String) -> Unit = {},
    /** Touched on every request. */
    private val active: () -> Unit = {},
    /** The controller's current preview lease, if any, and its snapshot
     * revision. */
    private val preview: suspend (PreviewKey) -> kotlin.Pair<PreviewLease?, Long>,
    /** The controller's clock at the instant a preview request arrives.
     * Null when the controller cannot be asked, which refuses the request.
     * Distinct from [nowMs]. */
    private val cameraNow: () -> CameraInstant? = { null },
) {

    /** The asset index of the last listed run, kept for the peer that asked. */
    private class Held(val run: RunKey, val peer: String, val assets: Map<String, SealedAsset>)

    /** One connection's mutable trust state: its peer, the exchange it
     * authenticated, and whether it has been invalidated. */
    internal class Session(val close: suspend () -> Unit) {
        /**
         * These fields are volatile so that changes made from another thread are seen by the
         * request loop.
         */
        @Volatile var peer: String? = null
        @Volatile var exchangeId: String? = null
        @Volatile var invalid = false
    }

    /** Serves the peer's requests until it sends a command frame. */
    private suspend fun requests(channel: SecureChannel, peer: String, session: Session) {
        // The cache lives only for this call, so each connection starts without a held index.
        var held: Held? = null
        while (true) {
            // Each frame is awaited for at most 30 s. A timeout throws out of the loop and ends
            // serving for this connection.
            val frame = withTimeout(30_000) { channel.receiveRaw() }
            // A command frame ends the request loop.
            if (AlbumWire.type(frame) == 31) return
            // This is touched for every non-command frame, before the frame is validated.
            active()
            val request = AlbumWire.request(frame)
            if (request == null) {
                // Malformed or unauthorized requests end the loop. Busy replies and refusals only
                // skip the current request.
                channel.sendRaw(AlbumWire.refused("bad_request")); return
            }
            // This is checked on every frame, so a change to the session's state stops service at
            // the next request.
            if (!authorized(session)) {
                channel.sendRaw(AlbumWire.refused("not_paired")); return
            }
            // Only live requests are served while recording.
            if (!request.live && recording()) {
                channel.sendRaw(AlbumWire.busy())
                report("event=busy at=request"); continue
            }
            if (request.preview) {
                val key = try {
                    PreviewKey(request.sessionId, request.runId)
                } catch (e: IllegalArgumentException) {
                    channel.sendRaw(AlbumWire.refused("bad_request")); return
                }
                val (lease, revision) = preview(key)
                // Preview freshness is judged on the controller's clock, not
                // on nowMs; without that clock there is no preview.
                val now = cameraNow()
                if (now == null) {
                    channel.sendRaw(AlbumWire.refused("unavailable"))
                    continue
                }
                val refusal = selector.previewRefusal(lease, cameraId, peer, now)
                if (refusal != null) {
                    channel.sendRaw(AlbumWire.refused(refusal.code)); continue
                }
                val preview = PlaybackTarget.Preview(cameraId, key)
                // Kind 20 lists the preview. Any other kind fetches the single asset named by
                // third.
                if (request.kind == 20) {
                    // An empty third means the listing starts with no cursor.
                    val from = request.third.takeIf { it.isNotEmpty() }
                    when (val listed = selector.listPreview(
                        lease, cameraId, peer, now, revision, from, request.startAtLiveEdge,
                    )) {
                        is CameraRunSelector.Listing.Page -> {
                            // Keep the listed assets so later requests are served from them.
                            retain(preview, listed.assets)
                            channel.sendRaw(AlbumWire.listing(
                                video.pose.core.media.ReplayManifestWire.encodePreviewListing(listed.page)
                            ))
                        }
                        is CameraRunSelector.Listing.Refused ->
                            channel.sendRaw(AlbumWire.refused(listed.refusal.code))
                    }
                } else {
                    // A retained preview row is used only while its stream matches the current
                    // lease's stream. Otherwise the asset is looked up again in the selector's
                    // preview index for this revision.
                    val asset = retainedRow(preview, request.third)
                        ?.takeIf { it.streamId == lease!!.streamId }
                        ?: selector.previewAssets(lease, cameraId, peer, now, revision)?.get(request.third)
                    if (asset == null) {
                        channel.sendRaw(AlbumWire.refused("not_in_preview")); continue
                    }
                    val bytes = try {
                        // Only a read of exactly sizeBytes counts. A short read, a long read, a
                        // null and a thrown exception all become "unavailable", and the connection
                        // keeps serving.
                        read.invoke(asset)?.takeIf { it.size == asset.sizeBytes }
                    } catch (e: Exception) {
                        null
                    }
                    if (bytes == null) {
                        channel.sendRaw(AlbumWire.refused("unavailable")); continue
                    }
                    // Preview bytes are always sent with the live flag.
                    send(channel, bytes, live = true)
                }
                continue
            }
            val key = try { RunKey(request.sessionId, request.runId) }
            catch (e: IllegalArgumentException) {
                channel.sendRaw(AlbumWire.refused("bad_request")); return
            }
            // The run may be null, and the selector calls still receive it.
            val run = execution(key)
            when (request.kind) {
                16, 18 -> {
                    val began = nowMs()
                    val target = PlaybackTarget.Run(ReplayRun(cameraId, key))
                    val from = request.third.takeIf { it.isNotEmpty() }
                    // Both listings page at most 256 assets.
                    val listed = if (request.live) {
                        selector.listLive(run, cameraId, peer, from, 256, request.startAtLiveEdge)
                    } else {
                        selector.list(run, cameraId, peer, from, 256)
                    }
                    if (request.live) {
                        // elapsedMs is the absolute nowMs value, and durationMs is the time spent
                        // in the selector.
                        report(
                            "event=selector elapsedMs=${nowMs()} durationMs=${nowMs() - began} liveEdge=${request.startAtLiveEdge}"
                        )
                    }
                    when (listed) {
                        is CameraRunSelector.Listing.Page -> {
                            // Only live listings are retained. Non-live copies use the held index
                            // instead.
                            if (request.live) retain(target, listed.assets)
                            channel.sendRaw(AlbumWire.listing(ReplayManifestWire.encodeListing(listed.page)))
                        }
                        is CameraRunSelector.Listing.Refused ->
                            channel.sendRaw(AlbumWire.refused(listed.refusal.code))
                    }
                }
                else -> {
                    val target = PlaybackTarget.Run(ReplayRun(cameraId, key))
                    if (request.live) {
                        val refusal = selector.refusal(run, cameraId, peer)
                        if (refusal != null) {
                            channel.sendRaw(AlbumWire.refused(refusal.code))
                            report("event=refused live=true reason=${refusal.code}")
                            continue
                        }
                        // A live copy is served from the rows its listing
                        // retained; a miss is reported and falls back to the
                        // selector.
                        val retained = retainedRow(target, request.third)
                        // A live miss is only reported here and is still served if the selector
                        // has the asset.
                        if (retained == null) report("event=live_miss asset=${request.third}")
                        val asset = retained ?: selector.assets(run, cameraId, peer)?.get(request.third)
                        if (asset == null) {
                            channel.sendRaw(AlbumWire.refused("not_in_run"))
                            report("event=refused live=true reason=not_in_run")
                            continue
                        }
                        val bytes = try {
                            read.invoke(asset)?.takeIf { it.size == asset.sizeBytes }
                        } catch (e: Exception) {
                            null
                        }
                        if (bytes == null) {
                            channel.sendRaw(AlbumWire.refused("unavailable")); continue
                        }
                        send(channel, bytes, live = true)
                        continue
                    }
                    // The last run's asset index is reused for the same peer
                    // while it holds the requested asset.
                    val assets = held?.takeIf { it.run == key && it.peer == peer }?.assets
                        ?.takeIf { assets -> assets.containsKey(request.third) }
                        ?: selector.assets(run, cameraId, peer)?.also {
                            held = Held(key, peer, it)
                        }
                    val asset = assets?.get(request.third)
                    if (asset == null) {
                        // No index at all means the selector gives this peer nothing for the run.
                        // An index without the asset means the asset is not part of it.
                        channel.sendRaw(AlbumWire.refused(if (assets == null) "not_your_run" else "not_in_run"))
                        report("event=refused reason=" + (if (assets == null) "not_your_run" else "not_in_run"))
                        continue
                    }
                    val bytes = try {
                        read.invoke(asset)?.takeIf { it.size == asset.sizeBytes }
                    } catch (e: Exception) {
                        null
                    }
                    if (bytes == null) {
                        channel.sendRaw(AlbumWire.refused("unavailable")); continue
                    }
                    // Non-live copies use send's default live flag.
                    send(channel, bytes)
                }
            }
        }
    }
}
