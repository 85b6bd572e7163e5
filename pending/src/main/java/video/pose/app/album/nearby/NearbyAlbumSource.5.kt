package video.pose.app.album.nearby

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import video.pose.app.album.AlbumNearby
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayRun
import video.pose.core.transfer.SecureChannel

class NearbyAlbumSource(
    /** Clock in ms. */
    internal val nowMs: () -> Long,
    /** Transfer telemetry reporter. */
    private val report: (String) -> Unit,
) : AlbumNearby {

    private val busyUntil = ConcurrentHashMap<String, Long>()
    private val liveHolders = AtomicInteger()
    private val liveUnsupported: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val previewUnsupported: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * Streams one asset into memory, bounded by its declared size, which the
     * first frame must match. A frame that would exceed it, a short read or an
     * unknown frame is a protocol fault. An error frame marks the camera busy
     * and yields null.
     */
    private suspend fun collect(
        channel: SecureChannel,
        cameraId: String,
        first: ByteArray,
        asset: ReplayAsset,
        live: Boolean,
        onStage: ((String) -> Unit)? = null,
    ): ByteArray? {
        val size = AlbumWire.assetSize(first)
        // The first frame's size must equal the manifest's sizeBytes, so a resized or swapped
        // asset fails before any data is buffered.
        if (size == null || size != asset.sizeBytes) throw IOException("nearby_protocol")
        // The buffer is allocated once at the declared size, and every data frame is bounded
        // against it.
        val out = ByteArray(asset.sizeBytes.toInt())
        var got = 0
        while (true) {
            val f = channel.receiveRaw()
            when (AlbumWire.type(f)) {
                // Data frame: payload follows the type byte.
                34 -> {
                    val n = f.size - 1
                    // Empty data frames and frames past the declared size both fail; with a
                    // 10-byte asset and 8 bytes already received, a frame with 3 payload bytes
                    // throws.
                    if (n < 1 || n > out.size - got) throw IOException("nearby_protocol")
                    // Reported once, before the first payload is copied.
                    if (got == 0) onStage?.invoke("first_data")
                    // Copies from index 1 to the end of the frame, skipping the type byte.
                    f.copyInto(out, got, 1)
                    got += n
                }
                // End frame: the asset must be complete.
                35 -> {
                    if (got != out.size) throw IOException("nearby_protocol")
                    onStage?.invoke("collected")
                    return out
                }
                // Error frame.
                46 -> {
                    busy(cameraId, if (live) "live_transfer" else "transfer")
                    return null
                }
                // Protocol violation: never resume a broken transfer.
                else -> throw IOException("nearby_protocol")
            }
        }
    }

    /**
     * Maps a live or preview refusal code to a manifest result. A bad_request
     * marks the mode unsupported for the camera and drops the connection.
     */
    internal suspend fun liveRefusal(
        held: Connection,
        code: String?,
        preview: Boolean = false,
    ): ReplayManifestResult {
        // Only the last six characters of the camera id are logged.
        report("event=refused live=true camera=${held.cameraId.takeLast(6)} code=${code ?: "unknown"}")
        if (code == "bad_request") {
            unsupported(held, preview)
            return ReplayManifestResult.Unreachable(
                if (preview) "nearby_preview_unsupported" else "nearby_live_unsupported",
            )
        }
        // Pinned codes surface as a refusal; any other code is reported as unreachable.
        val pinned = if (preview) PREVIEW_DENIED else LIVE_DENIED
        return if (code != null && code in pinned) ReplayManifestResult.Refused(403, code)
        else ReplayManifestResult.Unreachable("nearby_refused_${code ?: "unknown"}")
    }

    private suspend fun unsupported(
        held: Connection,
        preview: Boolean = false,
    ) {
        val kind = if (preview) "preview_unsupported" else "live_unsupported"
        // add is true only for the first refusal per camera, so the event is reported once, but
        // the connection is dropped every time.
        if ((if (preview) previewUnsupported else liveUnsupported).add(held.cameraId)) {
            report("event=$kind camera=${held.cameraId.takeLast(6)}")
        }
        drop(held, kind)
    }

    override suspend fun page(run: ReplayRun, after: String?): ReplayManifestResult {
        // While any live holder is active, paging is refused without touching a connection.
        if (liveHolders.get() > 0) return ReplayManifestResult.Unreachable("nearby_live")
        val owner = run.owner
        val held = connected(owner, true, true) ?: return ReplayManifestResult.Unreachable("nearby_unavailable")
        return exchange(held, true, ReplayManifestResult.Unreachable("nearby_live")) { channel ->
            val t0 = nowMs()
            try {
                val start = AlbumWire.albumGet(run, after, run.prius)
                channel.send(start)
                val f = channel.receiveRaw()
                if (AlbumWire.type(f) != SensorLinkV1.ALBUM_MANIFEST) {
                    // An error frame: busy, offline or album-less cameras are
                    // unreachable; any other gateway code surfaces as a refusal
                    // rather than being masked as nearby_manifest.
                    if (AlbumWire.type(f) == SensorLinkV1.ERROR) {
                        // An error frame that cannot be decoded is treated as a protocol fault,
                        // not as a refusal.
                        val code = try { SensorLinkV1.decode(f).error }
                        catch (e: IOException) { return@exchange ReplayManifestResult.Unreachable("nearby_protocol") }
                        return@exchange when (code) {
                            // Here these codes are unreachable, although the pinned sets in
                            // liveRefusal list them as refusals.
                            SV1ErrorCode.CAMERA_BUSY, SV1ErrorCode.CAMERA_OFFLINE,
                            SV1ErrorCode.ALBUM_UNSUPPORTED -> ReplayManifestResult.Unreachable("nearby_busy")
                            else -> ReplayManifestResult.Refused(403, code ?: "refused")
                        }
                    }
                    return@exchange ReplayManifestResult.Unreachable("nearby_manifest")
                }
                val chunk = AlbumWire.parseManifest(f)
                val rt = nowMs() - t0
                // A slow round trip throttles the camera, but the manifest is still returned as
                // Ready.
                if (rt > CallBudget.RT_SLOW_MS) throttleUntil(held, "two_strikes", slow = true)
                ReplayManifestResult.Ready(chunk)
            } catch (e: IOException) {
                // Any IOException from send, receive or parsing goes through onBackend, and its
                // message becomes the unreachable reason.
                onBackend(held, album = true)
                ReplayManifestResult.Unreachable(e.message ?: "nearby_manifest")
            }
        } ?: ReplayManifestResult.Unreachable("nearby_failed")
    }

    // Marks the camera busy for the next 5 s.
    internal fun busy(
        cameraId: String,
        at: String,
    ) {
        // Overwrites any earlier deadline; at nowMs 1000 the camera is busy until 6000.
        busyUntil[cameraId] = nowMs() + 5000L
        report("event=busy camera=${cameraId.takeLast(6)} at=$at")
    }

    companion object {
        /** Refusal codes reported as Refused(403) rather than as unreachable. */
        private val PREVIEW_DENIED =
            setOf(
                SV1ErrorCode.ALLOWLIST, SV1ErrorCode.TAILNET, SV1ErrorCode.OVERLOADED,
                SV1ErrorCode.DEDUPE_FULL, SV1ErrorCode.NO_AV_TRACK,
                SV1ErrorCode.CAMERA_BUSY, SV1ErrorCode.CAMERA_OFFLINE,
                SV1ErrorCode.ALBUM_UNSUPPORTED, SV1ErrorCode.REPLAY_PRIUS_MISMATCH,
                SV1ErrorCode.REPLAY_PRIUS_OVERLOAD, SV1ErrorCode.REPLAY_PRIUS_UNREACHABLE,
                SV1ErrorCode.REPLAY_PRIUS_UNAUTHORIZED,
            )
        /**
         * Live refusals also pin REPLAY_SESSION_LIVE; previews do not.
         */
        private val LIVE_DENIED = PREVIEW_DENIED + setOf(SV1ErrorCode.REPLAY_SESSION_LIVE)
    }
}
