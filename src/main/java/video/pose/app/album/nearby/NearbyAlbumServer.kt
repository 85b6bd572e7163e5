/*
 * Serves album listings and asset copies to paired nearby peers over secure channels. serve and
 * serveAuthenticated both lead into the private serveStream, which counts the stream, registers a
 * Session, runs the handshake from serveStreamOpened under a 10 s timeout, and then loops in
 * requests until the peer says goodbye or is refused. Requests cover previews, run listings, live
 * copies and stored copies, and every copy goes out through the paced send. The streams counter,
 * the serving flag, the sessions set and the retained cache are shared across streams.
 * fencePairingAuthority and pairingEnded cut off sessions, because authorized is checked again on
 * every request.
 */
package video.pose.app.album.nearby

import java.util.concurrent.atomic.AtomicBoolean
import video.pose.core.transfer.ByteStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import video.pose.core.interval.CameraInstant
import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.PreviewKey
import video.pose.core.interval.PreviewLease
import video.pose.core.interval.RunKey
import video.pose.core.media.CameraRunSelector
import video.pose.core.media.PlaybackTarget
import video.pose.core.media.SealedAsset
import video.pose.core.transfer.SecureChannel
import kotlin.jvm.internal.Ref
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeout
import video.pose.core.media.ReplayManifestWire
import video.pose.core.media.ReplayRun
import kotlinx.coroutines.delay

/**
 * Serves the album to one nearby client at a time over a secure channel.
 */
class NearbyAlbumServer internal constructor(
    internal val cameraId: String,
    internal val ltk: suspend (String) -> ByteArray?,
    internal val pairingExchange: suspend (String) -> String?,
    private val decision: (String) -> Boolean,
    internal val report: (String) -> Unit = {},
    private val execution: suspend (RunKey) -> IntervalExecution?,
    private val selector: CameraRunSelector,
    private val read: (SealedAsset) -> ByteArray?,
    private val recording: () -> Boolean,
    private val nowMs: () -> Long,
    private val rateBps: Long = RATE_BPS,
    private val active: () -> Unit = {},
    private val ended: () -> Unit = {},
    // Opens a live preview for the key; by default no preview is available.
    private val preview: suspend (PreviewKey) -> Pair<PreviewLease?, Long> = emptyPreviewLease(),
    // The controller's clock; without it no preview is served.
    private val cameraNow: () -> CameraInstant? = { null },
) {
    /**
     * Sealed assets by target and id; the least recently used are dropped
     * past the cap.
     */
    internal val retained = Retained()

    /** Set while a client is admitted; only one at a time. */
    internal val serving = AtomicBoolean(false)

    /** Pairing state of one served stream. */
    internal class Session(
        private val closer: suspend () -> Unit,
    ) {
        // Runs the closer from serveStreamSession, which closes the secure channel once one is set
        // and otherwise the raw stream. It can run twice for one session, once from pairingEnded
        // and once from serveStream's finally block.
        suspend fun close() = closer()

        // Filled in during the handshake, either from the authenticated channel or from the accept
        // callback. It stays null until then, so authorized fails.
        @Volatile
        var peer: String? = null

        @Volatile
        var exchangeId: String? = null

        // Set by fencePairingAuthority, possibly from another coroutine. Once set, the handshake
        // offers no key and every later request is refused.
        @Volatile
        var invalid: Boolean = false
    }

    /** Whether the session's peer may be served now. */
    internal suspend fun authorized(session: Session): Boolean {
        // Evaluated again for every request, so a changed decision result or a fence takes effect
        // at the next frame.
        val peer = session.peer ?: return false
        // A session without a pairing exchange is not authorized either.
        session.exchangeId ?: return false
        // An invalidated session is refused even when decision would allow its peer.
        return !session.invalid && decision(peer)
    }

    fun serveStream(stream: ByteStream?) {}

    // Set once a stream's handshake succeeds. Only the stream that claimed the serving slot clears
    // it again.
    @Volatile var client: String? = null
        private set

    // Counts streams currently inside serveStream. It goes up on entry and down in the finally
    // block, and a refused surplus stream takes it straight back down.
    private val streams = AtomicInteger()

    /** True while any stream is connected. */
    val busy get() = streams.get() > 0

    // Sessions join before the handshake starts, so a fence can also reach a session that is still
    // negotiating.
    private val sessions = ConcurrentHashMap.newKeySet<Session>()

    /** Marks the sessions of [peer] admitted by [exchange] as invalid. */
    fun fencePairingAuthority(peer: String, exchange: String) {
        // Only sessions matching both peer and exchange are marked, so the same peer's sessions
        // under another exchange keep working. A session whose peer is still null is never
        // matched.
        sessions
            .filter { it.peer == peer && it.exchangeId == exchange }
            .forEach { it.invalid = true }
    }

    /** Invalidates and closes [peer]'s sessions admitted by [exchange]; close failures are ignored. */
    suspend fun pairingEnded(peer: String, exchange: String) {
        // Fencing first means any request that arrives before its channel is closed is already
        // refused as not_paired.
        fencePairingAuthority(peer, exchange)
        // Each close is wrapped on its own, so one failing close does not stop the remaining
        // sessions from being closed.
        sessions
            .filter { it.peer == peer && it.exchangeId == exchange }
            .forEach { runCatching { it.close() } }
    }

    private fun retain(target: PlaybackTarget, rows: Map<String, SealedAsset>) {
        // Retained uses access order, so even a lookup reorders it. Every read and write therefore
        // holds the same lock.
        synchronized(retained) {
            rows.forEach { (id, row) -> retained[target to id] = row }
        }
    }

    private fun retainedRow(target: PlaybackTarget, captureId: String): SealedAsset? =
        synchronized(retained) { retained[target to captureId] }

    /** Serves a connection over [stream]. */
    suspend fun serve(stream: ByteStream) {
        serveStream(stream, null, null)
    }

    /** Serves one already-admitted pair session over [channel]. */
    suspend fun serveAuthenticated(channel: SecureChannel, exchangeId: String) {
        serveStream(null, channel, exchangeId)
    }

    companion object {
        const val HANDSHAKE_MS = 10_000L

        const val IDLE_MS = 30_000L

        const val MAX_STREAMS = 4

        const val RATE_BPS = 20_000_000L

        const val RETAINED_MAX = 1024
    }

    private suspend fun serveStream(
        stream: ByteStream?,
        authenticated: SecureChannel?,
        exchangeId: String?,
    ) {
        // At most four streams are served at once; further ones are closed and refused.
        if (streams.incrementAndGet() > MAX_STREAMS) {
            streams.decrementAndGet()
            runCatching { authenticated?.close() ?: stream?.close() }
            report("event=refused reason=too_many_streams")
            return
        }
        // The handshake fills this in with the secure channel, so the session closer closes the
        // channel rather than the raw stream. Before that it holds only the pre-authenticated
        // channel, if there is one.
        val channel = Ref.ObjectRef<SecureChannel>().apply { element = authenticated }
        // Becomes true only after this stream has claimed the serving slot, and the finally block
        // relies on it.
        val admittedRef = Ref.BooleanRef()
        val session = Session(serveStreamSession(channel, stream))
        sessions += session
        try {
            // Only the handshake is under HANDSHAKE_MS; the request loop has its own per-frame
            // idle timeout. The opened channel is the value returned.
            val opened = withTimeout(HANDSHAKE_MS, serveStreamOpened(authenticated, stream, this, session, exchangeId, channel, admittedRef))
            client = opened.peerDeviceId
            report("event=client peer=${opened.peerDeviceId.takeLast(6)}")
            active()
            requests(opened, opened.peerDeviceId, session)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (failure: Exception) {
            report("event=closed reason=${failure::class.simpleName}")
        } finally {
            runCatching { session.close() }
            sessions -= session
            // A stream refused with one_client never set this flag. It therefore leaves the client
            // and the serving slot of the admitted stream alone.
            if (admittedRef.element) {
                client = null
                serving.set(false)
            }
            // ended fires only when the last concurrent stream leaves, which pairs it with the
            // active calls made while serving.
            if (streams.decrementAndGet() == 0) ended()
        }
    }

    /** The asset index of the last listed run, kept for the peer that asked. */
    private class Held(
        val run: RunKey,
        val peer: String,
        val assets: Map<String, SealedAsset>,
    )

    /** Serves the peer's requests until it sends a command frame. */
    private suspend fun requests(channel: SecureChannel, peer: String, session: Session) {
        /**
         * Per-stream cache holding one run's asset index. It is used only for stored (non-live)
         * copies.
         */
        var held: Held? = null
        while (true) {
            // Each frame must arrive within 30 s. Otherwise the loop ends with a timeout.
            val frame = withTimeout(IDLE_MS) { channel.receiveRaw() }
            // A command frame ends the request loop.
            if (AlbumWire.type(frame) == AlbumWire.BYE) return
            active()
            val request = AlbumWire.request(frame)
            // A malformed frame or a lost pairing ends the whole connection after the refusal. A
            // busy or refused asset only skips that one request.
            if (request == null) {
                channel.sendRaw(AlbumWire.refused("bad_request")); return
            }
            if (!authorized(session)) {
                channel.sendRaw(AlbumWire.refused("not_paired")); return
            }
            // Only live requests are served while recording.
            if (!request.live && recording()) {
                // The connection stays open, so the peer can retry after the recording ends.
                channel.sendRaw(AlbumWire.busy())
                report("event=busy at=request"); continue
            }
            if (request.preview) {
                val key = try {
                    // A key that PreviewKey rejects counts as a bad request and ends the loop,
                    // just like a malformed frame.
                    PreviewKey(request.sessionId, request.runId)
                } catch (e: IllegalArgumentException) {
                    channel.sendRaw(AlbumWire.refused("bad_request")); return
                }
                // The lease may be null, as with the default preview. previewRefusal receives it
                // whatever it is.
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
                // Any other preview kind fetches one asset, whose id is carried in request.third.
                if (request.kind == AlbumWire.LIST_PREVIEW) {
                    // An empty third field lists from the start, passing null as the starting
                    // point.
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
                    // A retained row is used only if its streamId equals the current lease's. Rows
                    // kept from another preview stream fall through to a fresh selector lookup.
                    val asset = retainedRow(preview, request.third)
                        ?.takeIf { it.streamId == lease!!.streamId }
                        ?: selector.previewAssets(lease, cameraId, peer, now, revision)?.get(request.third)
                    if (asset == null) {
                        channel.sendRaw(AlbumWire.refused("not_in_preview")); continue
                    }
                    val bytes = try {
                        // A read that throws, returns null or returns a byte count other than
                        // sizeBytes is all answered as unavailable.
                        read.invoke(asset)?.takeIf { it.size.toLong() == asset.sizeBytes }
                    } catch (e: Exception) {
                        null
                    }
                    if (bytes == null) {
                        channel.sendRaw(AlbumWire.refused("unavailable")); continue
                    }
                    // Preview copies are sent as live, so a recording that starts mid-copy does
                    // not abort them.
                    send(channel, bytes, live = true)
                }
                continue
            }
            val key = try { RunKey(request.sessionId, request.runId) }
            catch (e: IllegalArgumentException) {
                channel.sendRaw(AlbumWire.refused("bad_request")); return
            }
            // May be null. The selector calls below receive it as it is and decide the refusal.
            val run = execution(key)
            when (request.kind) {
                AlbumWire.LIST_RUN, AlbumWire.LIST_LIVE -> {
                    // Start time for the selector timing. In the report, elapsedMs is the clock at
                    // reporting time and durationMs is the time spent listing.
                    val began = nowMs()
                    val target = PlaybackTarget.Run(ReplayRun(cameraId, key))
                    val from = request.third.takeIf { it.isNotEmpty() }
                    // Both listings page at most 256 assets.
                    val listed = if (request.live) {
                        selector.listLive(run, cameraId, peer, from, AlbumWire.LIST_PARTS, request.startAtLiveEdge)
                    } else {
                        selector.list(run, cameraId, peer, from, AlbumWire.LIST_PARTS)
                    }
                    if (request.live) {
                        report(
                            "event=selector elapsedMs=${nowMs()} durationMs=${nowMs() - began} liveEdge=${request.startAtLiveEdge}"
                        )
                    }
                    when (listed) {
                        is CameraRunSelector.Listing.Page -> {
                            // Only live listings are retained. Stored copies rely on held instead.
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
                        // A live copy is checked against the run before any lookup, and the
                        // refusal is reported with its code.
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
                        if (retained == null) report("event=live_miss asset=${request.third}")
                        val asset = retained ?: selector.assets(run, cameraId, peer)?.get(request.third)
                        if (asset == null) {
                            channel.sendRaw(AlbumWire.refused("not_in_run"))
                            report("event=refused live=true reason=not_in_run")
                            continue
                        }
                        val bytes = try {
                            read.invoke(asset)?.takeIf { it.size.toLong() == asset.sizeBytes }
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
                        // A null index means the selector gave this peer no assets for the run. An
                        // index without the id means the asset is not in it.
                        channel.sendRaw(AlbumWire.refused(if (assets == null) "not_your_run" else "not_in_run"))
                        report("event=refused reason=" + (if (assets == null) "not_your_run" else "not_in_run"))
                        continue
                    }
                    val bytes = try {
                        read.invoke(asset)?.takeIf { it.size.toLong() == asset.sizeBytes }
                    } catch (e: Exception) {
                        null
                    }
                    if (bytes == null) {
                        channel.sendRaw(AlbumWire.refused("unavailable")); continue
                    }
                    // Not live, so send aborts with busy if a recording starts.
                    send(channel, bytes)
                }
            }
        }
    }

    // Chunks are paced to rateBps; the send budget may lag at most one second
    // behind the clock. Unless live, an active recording aborts with busy.
    private suspend fun send(channel: SecureChannel, bytes: ByteArray, live: Boolean = false) {
        // The header carries the total size so the peer knows how many data bytes to expect.
        channel.sendRaw(AlbumWire.asset(bytes.size.toLong()))
        var sent = 0
        var due = nowMs()
        while (sent < bytes.size) {
            if (!live && recording()) {
                channel.sendRaw(AlbumWire.busy())
                report.invoke("event=busy at=frame offset=$sent")
                return
            }
            // Each chunk is at most CHUNK_BYTES, and the last one takes whatever is left.
            val n = minOf(AlbumWire.CHUNK_BYTES, bytes.size - sent)
            channel.sendRaw(AlbumWire.data(bytes, sent, n))
            sent += n
            val now = nowMs()
            // Each chunk adds n*8000/rateBps ms to the budget. At the default rate, 250,000 bytes
            // add 100 ms, and chunks under 2,500 bytes add 0 ms because of integer division.
            // Clamping due to now-1000 means a sender that fell behind can burst at most one
            // second's worth before pacing resumes.
            due = maxOf(due, now - 1000) + n * 8000L / rateBps
            // The coroutine sleeps only when it is ahead of the budget.
            if (due > now) delay(due - now)
        }
        // The end frame is sent only after every byte has gone out. A busy abort returns without
        // one.
        channel.sendRaw(AlbumWire.end())
    }
}
