package video.pose.app.album.nearby

import java.util.concurrent.ConcurrentHashMap
import video.pose.app.album.AlbumNearby
import video.pose.core.media.PlaybackTarget
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayManifestResult
import video.pose.core.transfer.SecureChannel

class NearbyAlbumSource : AlbumNearby {
    private companion object {
        const val LIVE_MAX_BYTES = 64L * 1024 * 1024
        val PREVIEW_DENIED = setOf(
            "unknown_asset",
            "asset_not_found",
            "placeholder_asset",
            "missing_asset",
            "unsafe_asset_location",
        )
        /**
         * Live transfers also forward replay_not_configured and asset_too_large; a preview refused
         * with either gets a plain null and no onDenied call.
         */
        val LIVE_DENIED = PREVIEW_DENIED + setOf("replay_not_configured", "asset_too_large")
    }

    private val report = { line: String -> println(line) }
    internal val nowMs = { System.currentTimeMillis() }
    private val previewUnsupported = ConcurrentHashMap.newKeySet<String>()
    @Volatile
    private var connection: Connection? = null

    suspend fun previewBytes(
        target: PlaybackTarget.Preview,
        asset: ReplayAsset,
        wait: Boolean = true,
        onDenied: ((ReplayManifestResult.Refused) -> Unit)? = null,
    ): ByteArray? {
        report("event=live_bytes stage=queued asset=${asset.assetId} at=${nowMs()}")
        val size = asset.sizeBytes
        // Sizes outside 1..64 MiB (67,108,864 bytes) return null before any connection is made, so
        // zero, negative or oversized assets never reach the camera.
        if (size !in 1..LIVE_MAX_BYTES) return null
        // Owners in this set are skipped without connecting.
        if (target.owner in previewUnsupported) return null
        val held = connected(target.owner, wait, patient = wait, live = true) ?: return null
        return exchange(held) {
            val request = AlbumWire.getPreview(
                target.key.sessionId, target.key.previewId, asset.assetId)
            liveTransfer(it, held, request, asset, onDenied, preview = true)
        }
    }

    private suspend fun liveTransfer(
        channel: SecureChannel,
        held: Connection,
        request: ByteArray,
        asset: ReplayAsset,
        onDenied: ((ReplayManifestResult.Refused) -> Unit)?,
        preview: Boolean,
    ): ByteArray? {
        // Marked before sending, so the connection counts as used even if the send or receive
        // throws.
        held.liveUsed = true
        report("event=live_bytes stage=send asset=${asset.assetId} at=${nowMs()}")
        channel.sendRaw(request)
        val first = channel.receiveRaw()
        report("event=live_bytes stage=response asset=${asset.assetId} at=${nowMs()}")
        return when (AlbumWire.type(first)) {
            // Camera is busy with another transfer.
            46 -> {
                busy(held.cameraId, "live_request")
                null
            }
            // Camera refused the request.
            47 -> {
                val code = AlbumWire.refusal(first)
                report("event=refused live=true asset=${asset.assetId} code=${code ?: "unknown"}")
                when {
                    // bad_request goes to unsupported instead of onDenied.
                    code == "bad_request" -> {
                        unsupported(held, preview)
                        null
                    }
                    // Only listed codes reach onDenied, as a 403 carrying the code; a missing or
                    // unlisted code returns null silently.
                    code != null &&
                        (if (preview) PREVIEW_DENIED else LIVE_DENIED).contains(code) -> {
                        onDenied?.invoke(ReplayManifestResult.Refused(403, code))
                        null
                    }
                    else -> null
                }
            }
            else -> collect(
                channel = channel,
                cameraId = held.cameraId,
                first = first,
                asset = asset,
                live = true,
                onStage = { stage ->
                    report("event=live_bytes stage=$stage asset=${asset.assetId} at=${nowMs()}")
                },
            )
        }
    }

}
