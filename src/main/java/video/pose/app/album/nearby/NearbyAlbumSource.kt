package video.pose.app.album.nearby

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import video.pose.app.album.AlbumNearby
import video.pose.core.media.PlaybackTarget
import video.pose.core.media.ReplayRun
import video.pose.core.transfer.ByteStream
import java.util.concurrent.atomic.AtomicBoolean
import video.pose.core.media.ReplayAsset
import video.pose.core.transfer.SecureChannel
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayManifestWire
import video.pose.core.crypto.Crypto
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.delay

class NearbyAlbumSource(
    private val riderId: String,
    private val ltk: suspend (cameraId: String) -> ByteArray?,
    private val pairingExchange: suspend (cameraId: String) -> String?,
    private val open: suspend (cameraId: String) -> ByteStream?,
    private val release: (cameraId: String) -> Unit = {},
    private val visible: () -> Boolean,
    private val scope: CoroutineScope,
    internal val nowMs: () -> Long,
    internal val mediaHost: String,
    private val demandChanged: () -> Unit = {},
    private val report: (String) -> Unit = {},
    private val engaged: (Boolean) -> Unit = {},
    private val lanUsable: () -> Boolean = { false },
    private val onStreamFailed: (cameraId: String, reason: String) -> Unit = { _, _ -> },
) : AlbumNearby {
    companion object {
        const val ACCEPTED_MS = 30_000L

        const val ACCEPT_MEMORY_MS = 120_000L

        const val ACQUIRE_MS = 9_000L

        const val BUDGET_STEP_MS = 500L

        const val BUSY_MS = 5_000L

        const val EXCHANGE_MS = 60_000L

        const val IDLE_MS = 10_000L

        const val LIVE_PAUSED = "nearby_live"

        const val LIVE_UNSUPPORTED = "nearby_live_unsupported"

        const val OPEN_RETRY_MS = 300L

        const val PATIENT_MS = 30_000L

        const val PREVIEW_UNSUPPORTED = "nearby_preview_unsupported"

        const val SESSION = "album"

        const val STAGED_MS = 30_000L

        const val STREAM_PROOF_MS = 5_000L

        const val SUPPRESS_MS = 30_000L

        private const val TOKEN = "lost"

        private val PREVIEW_DENIED = setOf("not_paired", "not_preview_viewer", "preview_ended")

        private val LIVE_DENIED = setOf("not_paired", "not_run_rider", "not_your_run")
    

        const val LIVE_MAX_BYTES = 64L * 1024 * 1024

        private const val EXCHANGE_TIMEOUT_MS = 60_000L
    

        private const val HANDSHAKE_MS = 5_000L

        private const val BACKOFF_MS = 300L
    

        /** Upper bound for closing a connection before it is dropped. */
        const val ROUND_CAP_MS: Long = 1_000L
    }

    @Volatile private var acquiring: Acquiring? = null

    @Volatile private var connection: Connection? = null

    @Volatile private var idle: Job? = null

    @Volatile private var patientAsked: Boolean = false

    /** How far nearby cameras may be used; [Mode.FORBID] stops all wanting. */
    enum class Mode {
 AUTO, PREFER, FORBID
    }

    @Volatile var mode: Mode = Mode.AUTO

    private val gate = Mutex()

    /** Per-camera suppression deadlines, cleared when a camera is sighted or retried. */
    private val suppressedUntil = ConcurrentHashMap<String, Long>()

    /** Per-camera busy deadlines, kept apart from [suppressedUntil]. */
    private val busyUntil = ConcurrentHashMap<String, Long>()

    // Far enough in the past that no window counts from it, without overflowing a subtraction.
    @Volatile private var askedAt: Long = Long.MIN_VALUE / 2

    private val liveHolders = AtomicInteger()

    private val albumWaiting = AtomicInteger()

    // Same starting value as [askedAt], for the same reason.
    @Volatile private var demandBeforeLive: Long = Long.MIN_VALUE / 2

    private val liveUnsupported = ConcurrentHashMap.newKeySet<String>()

    private val previewUnsupported = ConcurrentHashMap.newKeySet<String>()

    private val acceptedAt = ConcurrentHashMap<String, Long>()

    private fun recentlyAccepted(cameraId: String): Boolean {
        val at = acceptedAt[cameraId] ?: return false
        // Accepted at 1_000 ms: at 100_000 the gap is 99_000, under 120_000, so true; from 121_000
        // on it is false.
        return nowMs() - at < ACCEPT_MEMORY_MS
    }

    @Volatile var patience: Boolean = true

    // True only while visible and not [Mode.FORBID], and something holds demand: a live hold, a
    // connection, an acquisition, or an ask within IDLE_MS. With askedAt at its starting value,
    // the difference is far above 10_000, so the ask alone never counts.
    val wanting: Boolean
        get() = visible() && mode != Mode.FORBID &&
            (liveHolders.get() > 0 || connection != null || acquiring != null || nowMs() - askedAt < IDLE_MS)

    /** A camera was seen again: lift its suppression, but not its busy mark as [retry] does. */
    fun sighted(cameraId: String) { suppressedUntil.remove(cameraId) }

    fun accepted(cameraId: String) {
        acceptedAt[cameraId] = nowMs()
    }

    /** Radio availability changed: null means usable again, any reason tears down what the radio carried. */
    fun availability(reason: String?) {
        // Usable again clears only suppression; busy deadlines stay until they pass or [retry]
        // removes them.
        if (reason == null) {
            suppressedUntil.clear(); return
        }
        acceptedAt.clear()
        acquiring?.deferred?.cancel()
        // The drop is launched because it suspends and this function does not, so it may finish
        // after this returns.
        connection?.let { scope.launch { drop(it, "radio_lost") } }
    }

    override fun retry(cameraId: String) {
        suppressedUntil.remove(cameraId)
        busyUntil.remove(cameraId)
    }

    /** Marks the connection and acquisition built on this pairing exchange as no longer valid. */
    fun fencePairingAuthority(peer: String, exchange: String) {
        // Matches both peer and exchange, so a connection or acquisition built on a newer exchange
        // with the same camera stays valid.
        connection?.takeIf { it.cameraId == peer && it.exchangeId == exchange }?.invalid = true
        acquiring?.takeIf { it.cameraId == peer && it.exchangeId == exchange }?.invalid = true
    }

    /** The local pairing ended: fence and drop whatever was built on that exchange, and forget
     *  the peer's suppression, busy and accepted state. */
    suspend fun pairingEnded(peer: String, exchange: String) {
        // Fencing comes before cancel and drop, so work still in flight already reads as invalid
        // while it winds down.
        fencePairingAuthority(peer, exchange)
        acquiring?.takeIf { it.cameraId == peer && it.exchangeId == exchange }?.deferred?.cancel()
        connection?.takeIf { it.cameraId == peer && it.exchangeId == exchange }?.let { drop(it, "pairing_ended") }
        suppressedUntil.remove(peer); busyUntil.remove(peer); acceptedAt.remove(peer)
        // Called after teardown, so listeners see the dropped connection and cleared peer state.
        demandChanged()
    }

    /** Holds the nearby connection for a run shown live. */
    fun beginLive(run: ReplayRun): AutoCloseable = beginHold("run=${run.key.runId}")

    /** Holds the nearby connection for a camera's preview. */
    fun beginPreview(target: PlaybackTarget.Preview): AutoCloseable = beginHold("preview=${target.key.previewId}")

  private fun beginHold(identity: String): AutoCloseable {
    // Read before the count and ask time change, so demandChanged fires only when demand turns on.
    val was = wanting
    // Only the first of overlapping holders records the deadline, so later holders don't overwrite
    // it with their own ask time.
    if (liveHolders.incrementAndGet() == 1) {
      demandBeforeLive = askedAt
    }
    askedAt = nowMs()
    if (!was) demandChanged()
    report("event=live begin $identity")
    return object : AutoCloseable {
      private val closed = AtomicBoolean()

      override fun close() {
        // A second close returns here, so a holder closed twice never releases another holder's
        // share.
        if (!closed.compareAndSet(false, true)) return
        val last = liveHolders.decrementAndGet() == 0
        report("event=live end $identity last=$last")
        if (last) releaseLive()
      }
    }
  }

  // Fetch the bytes behind [asset] from the recording camera into RAM, or null.
  override suspend fun bytes(
    run: ReplayRun,
    asset: ReplayAsset,
    wait: Boolean,
  ): ByteArray? {
    // Nothing is fetched while a live view is held, nor for an empty or oversized asset.
    if (liveHolders.get() > 0) return null
    // Accepts 1 byte up to 67,108,864 bytes (64 × 1024 × 1024).
    if (asset.sizeBytes !in 1L..67_108_864L) return null
    val held = connected(run.owner, wait || mode == Mode.PREFER, wait) ?: return null
    return exchange(held, true) { channel -> transfer(channel, held.cameraId, run, asset) }
  }

  private suspend fun transfer(
    channel: SecureChannel,
    cameraId: String,
    run: ReplayRun,
    asset: ReplayAsset,
  ): ByteArray? {
    val res = AlbumWire.getAsset(run.key.sessionId, run.key.runId, asset.assetId)
    channel.sendRaw(res)
    val first = channel.receiveRaw()
    // Any reply other than the two refusals is passed to collect as the first piece of data, so it
    // is not dropped.
    return when (AlbumWire.type(first)) {
      AlbumWire.BUSY -> {
        busy(cameraId, "request")
        null
      }
      AlbumWire.REFUSED -> {
        report("event=refused asset=${asset.assetId} code=${AlbumWire.refusal(first)}")
        null
      }
      else -> collect(channel, cameraId, first, asset, false)
    }
  }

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
        return exchange(held) { channel -> channel.listPreviewPage(this, held, target, after.orEmpty(), startAtLiveEdge) }
            ?: ReplayManifestResult.Unreachable(FAILED)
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
            held.liveUsed = true
            channel.sendRaw(AlbumWire.listLive(run.key.sessionId, run.key.runId, after, startAtLiveEdge))
            val frame = channel.receiveRaw()
            when (AlbumWire.type(frame)) {
                AlbumWire.LISTING -> try {
                    val text = checkNotNull(AlbumWire.listingText(frame))
                    ReplayManifestResult.Page(ReplayManifestWire.decode(text, run, mediaHost, nowMs(), false))
                } catch (_: IllegalArgumentException) {
                    ReplayManifestResult.Invalid
                } catch (_: IllegalStateException) {
                    ReplayManifestResult.Invalid
                }
                AlbumWire.BUSY -> {
                    busy(held.cameraId, "live_listing")
                    ReplayManifestResult.Unreachable("nearby_busy")
                }
                AlbumWire.REFUSED -> liveRefusal(held, AlbumWire.refusal(frame))
                else -> throw IOException("nearby_protocol")
            }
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
        preview: Boolean = false,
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
            AlbumWire.BUSY -> {
                busy(held.cameraId, "live_request")
                null
            }
            // Camera refused the request.
            AlbumWire.REFUSED -> {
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
                AlbumWire.DATA -> {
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
                AlbumWire.END -> {
                    if (got != out.size) throw IOException("nearby_protocol")
                    onStage?.invoke("collected")
                    return out
                }
                // Error frame.
                AlbumWire.BUSY -> {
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
            channel.listPage(this, run, after.orEmpty(), held)
        } ?: ReplayManifestResult.Unreachable("nearby_failed")
    }

    // Marks the camera busy for the next 5 s.
    internal fun busy(
        cameraId: String,
        at: String,
    ) {
        // Overwrites any earlier deadline; at nowMs 1000 the camera is busy until 6000.
        busyUntil[cameraId] = nowMs() + BUSY_MS
        report("event=busy camera=${cameraId.takeLast(6)} at=$at")
    }

    /**
     * Runs [block] on the held connection's channel. Returns null when the connection is no
     * longer current or the exchange failed, and [paused] when an album exchange must wait.
     */
    private suspend fun <T> exchange(
        held: Connection,
        album: Boolean = false,
        paused: T? = null,
        block: suspend (SecureChannel) -> T,
    ): T? {
        gate.withLock {
            // If the connection was replaced after the caller took it, the stale one is left alone
            // and nothing runs.
            if (connection !== held) return null
            if (held.invalid) {
                drop(held, "pairing_ended")
                return null
            }
            // The pairing is read again on every exchange; if its id no longer matches this
            // connection's, the connection ends.
            val cameFromPairing = pairingExchange(held.cameraId)
            if (cameFromPairing != held.exchangeId) {
                drop(held, "pairing_ended")
                return null
            }
            // Album exchanges wait while any live holder is counted; the connection is neither
            // engaged nor dropped.
            if (album && liveHolders.get() > 0) return paused
            engaged(true)
            try {
                val answer = withTimeout(EXCHANGE_TIMEOUT_MS) { block(held.channel) }
                held.usedAt = nowMs()
                idleAfter(held)
                return answer
            } catch (e: CancellationException) {
                // A timeout is also a CancellationException, so it is singled out here: it closes
                // the channel and ends the connection, but returns null instead of propagating.
                if (e is TimeoutCancellationException) {
                    runCatching { held.channel.close() }
                    onStreamFailed(held.cameraId, "transfer_timeout")
                    withContext(NonCancellable) { drop(held, "abandoned") }
                    return null
                }
                // NonCancellable: drop() suspends and must finish before the cancellation
                // propagates.
                withContext(NonCancellable) { drop(held, "abandoned") }
                throw e
            } catch (e: Exception) {
                // Any other failure ends the connection.
                val reason = e.message?.takeIf { it.startsWith("nearby_") } ?: "link"
                runCatching { held.channel.close() }
                onStreamFailed(held.cameraId, reason)
                drop(held, reason)
                return null
            }
        }
    }

    // With patience on, a caller gets the long window when a patient request was
    // made, the camera recently accepted, or the LAN is usable.
    private fun budget(cameraId: String): Long = when {
        // For example, with patience off every caller gets 9 seconds.
        !patience -> ACQUIRE_MS
        patientAsked -> PATIENT_MS
        recentlyAccepted(cameraId) -> ACCEPTED_MS
        lanUsable() -> 30_000L
        else -> ACQUIRE_MS
    }

    private suspend fun connected(
        cameraId: String,
        wait: Boolean,
        patient: Boolean,
        live: Boolean = false,
    ): Connection? {
        if (mode == Mode.FORBID) return null
        if (!visible()) return null
        val id = pairingExchange(cameraId) ?: return null
        // Read before askedAt is refreshed, so demandChanged fires only when wanting was false.
        val wasWanting = wanting
        askedAt = nowMs()
        if (!wasWanting) demandChanged()
        // The held connection is reused only for the same camera and pairing;
        // otherwise it is dropped.
        connection?.let {
            if (it.cameraId == cameraId && it.exchangeId == id && !it.invalid) {
                // Only a live caller may use it while the camera is marked busy.
                return if (live || nowMs() >= (busyUntil[cameraId] ?: 0L)) it else null
            }
            drop(it, "other_pairing")
        }
        val t = nowMs()
        if (t < (suppressedUntil[cameraId] ?: 0L)) {
            // While suppressed, only a patient caller with patience on goes ahead.
            if (!patient || !patience) return null
        }
        // Live callers skip the busy backoff; everyone else waits it out.
        if (!live && t < (busyUntil[cameraId] ?: 0L)) return null

        // Under the lock, concurrent callers for the same camera and pairing join one attempt
        // instead of each starting its own.
        val a = synchronized(this) {
            val existing = acquiring?.takeIf { it.cameraId == cameraId && it.exchangeId == id && !it.invalid && !it.deferred.isCompleted && !it.deferred.isCancelled }
            val attempt = existing ?: run {
                acquiring?.deferred?.cancel()
                // A new attempt clears the patient flag, and a patient caller sets it again at
                // start.
                patientAsked = false
                Acquiring(cameraId, id, live).also { new ->
                    new.deferred = scope.async(start = CoroutineStart.LAZY) { acquire(cameraId, new) }
                    acquiring = new
                }
            }
            // A waiting album caller makes the attempt serve more than live
            // requests and is counted until it returns.
            if (!live && wait) {
                attempt.liveOnly = false
                albumWaiting.incrementAndGet()
            }
            attempt
        }
        a.deferred.start()
        if (patient) patientAsked = true
        // Callers with wait false have started the attempt but get nothing back now.
        if (!wait) return null
        return try {
            // Callers reaching here always have wait true, so this matches the increment for every
            // non-live caller.
            a.deferred.await().also { if (!live) albumWaiting.decrementAndGet() }
        } catch (t: Throwable) {
            if (!live) albumWaiting.decrementAndGet()
            // A cancellation of the caller's own coroutine is rethrown, since only the attempt's
            // cancellation yields null.
            if (t is CancellationException && a.deferred.isCancelled) {
                // The attempt itself was cancelled: no connection, no error.
                null
            } else {
                throw t
            }
        }
    }

    private suspend fun acquire(cameraId: String, owner: Acquiring): Connection? {
        val started = nowMs()
        engaged(true)

        // The attempt runs in the source's own scope, not the caller's. Its failures come
        // back as a failed Result; only cancellation is rethrown.
        var cause = "timeout"
        val job = scope.async {
            try {
                Result.success(attempt(cameraId, owner) { cause = it })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure<Connection?>(e)
            }
        }
        val conn: Connection? = try {
            var made: Connection? = null
            while (true) {
                // Budget left, measured from the start of this acquire; waits at most 500 ms per lap.
                val left = budget(cameraId) - (nowMs() - started)
                if (left <= 0) break
                // The budget is re-read every lap. With a 1200 ms budget the waits are 500, 500,
                // then 200 ms.
                val ended = withTimeoutOrNull(minOf(left, BUDGET_STEP_MS)) {
                    made = job.await().getOrThrow()
                    true
                }
                // A null result means the lap timed out and the attempt is still running.
                if (ended == true) break
            }
            made
        } catch (e: CancellationException) {
            // The caller was cancelled: stop the attempt, release the claim and rethrow.
            job.cancel()
            var held = false
            synchronized(this) { if (acquiring === owner) { acquiring = null; held = true } }
            if (held) giveBack(cameraId, owner.exchangeId)
            throw e
        } catch (e: Exception) {
            // Only "nearby_" messages replace the recorded reason.
            cause = e.message?.takeIf { it.startsWith("nearby_") } ?: cause
            null
        }
        job.cancel()            // no-op once the attempt has returned

        var held = false
        synchronized(this) {
            // Clear the claim only if it is still this owner's, so a newer acquire's claim is
            // never released here.
            if (acquiring === owner) { acquiring = null; held = true }
        }

        var granted: String? = null
        // The exchange runs only while this owner still held the claim and was not marked invalid;
        // otherwise granted stays null.
        if (held && !owner.invalid) granted = pairingExchange(cameraId)

        // The connection is kept only when the exchange returns this owner's id; any other answer
        // means the claim was lost, so the connection is closed below.
        if (granted == owner.exchangeId) {
            if (conn == null) {
                giveBack(cameraId, owner.exchangeId)
                suppressedUntil[cameraId] = nowMs() + SUPPRESS_MS
                report("event=acquire ok=false camera=${cameraId.takeLast(6)} " +
                    "ms=${nowMs() - started} reason=$cause accepted=${recentlyAccepted(cameraId)} " +
                    "budget_ms=${budget(cameraId)} suppress_ms=30000")
                return null
            }
            conn.liveOnly = owner.liveOnly
            this.connection = conn
            idleAfter(conn)
            report("event=acquire ok=true camera=${cameraId.takeLast(6)} " +
                "ms=${nowMs() - started} accepted=${recentlyAccepted(cameraId)}")
            return conn
        }
        // Close errors are ignored so the claim is still given back.
        runCatching { conn?.channel?.close() }
        if (held) giveBack(cameraId, owner.exchangeId)
        return null
    }

    /**
     * Loads the key, checks the pairing exchange, opens a stream and runs the
     * handshake under a timeout, retrying after a short pause until the owner
     * is invalidated or the exchange changes.
     */
    private suspend fun attempt(
        cameraId: String,
        owner: Acquiring,
        why: (String) -> Unit,
    ): Connection? {
        // Without a key there is no retry.
        val key = ltk(cameraId) ?: run {
            why("not_paired")
            return null
        }
        while (true) {
            if (owner.invalid) return null
            val exchangeId = pairingExchange(cameraId)
            // A changed exchange ends this attempt.
            if (exchangeId != owner.exchangeId) return null
            var stream: ByteStream? = null
            var reason: Exception? = null
            var cancel: CancellationException? = null
            try {
                stream = open(cameraId)
            } catch (c: CancellationException) {
                cancel = c
            } catch (e: IOException) {
                // why may itself throw; a cancellation from it takes the close-and-rethrow path.
                try {
                    why(if (recentlyAccepted(cameraId)) "no_data_path" else "no_stream")
                } catch (c: CancellationException) {
                    cancel = c
                } catch (other: Exception) {
                    reason = other
                }
            } catch (e: Exception) {
                reason = e
            }
            if (cancel == null && reason == null && stream != null) {
                try {
                    why("handshake")
                    return withTimeout(HANDSHAKE_MS) {
                        connectionFor(stream, cameraId, key, owner)
                    }
                } catch (c: CancellationException) {
                    cancel = c
                } catch (e: Exception) {
                    reason = e
                }
            }
            if (cancel != null) {
                // NonCancellable lets the stream close even while this coroutine is being
                // cancelled.
                withContext(NonCancellable) { runCatching { stream?.close() } }
                // withTimeout throws TimeoutCancellationException, a subclass of
                // CancellationException; only that timeout is retried, any other cancellation
                // propagates.
                if (cancel !is TimeoutCancellationException) throw cancel
                why("stream_silent")
                onStreamFailed(cameraId, "stream_silent")
            } else if (reason != null) {
                runCatching { stream?.close() }
                if (reason is RefusedException) {
                    why("refused")
                } else {
                    val raw = reason.message
                    // Only "nearby_"-prefixed messages reach why; onStreamFailed still gets the
                    // raw message.
                    why(if (raw != null && raw.startsWith("nearby_")) raw else "handshake")
                    onStreamFailed(cameraId, raw ?: "handshake")
                }
            }
            // Release only when a stream was opened and this owner is still current, so a newer
            // acquisition keeps its stream.
            if ((stream != null) && acquiring === owner) release(cameraId)
            // The loop ends only by return or a thrown cancellation.
            delay(BACKOFF_MS)
        }
    }

    /**
     * Drops [held] once it has gone unused for [IDLE_MS]. A newer call
     * cancels the previously scheduled drop.
     *
     * Returns as soon as the drop is scheduled.
     */
    private fun idleAfter(held: Connection) {
        if (connection !== held) return
        // Only one drop stays pending at a time.
        idle?.cancel()
        idle = scope.launch {
            delay(IDLE_MS)
            // Rechecked after the delay because the connection may have been replaced or used
            // meanwhile. A use within the last IDLE_MS keeps it, and no new drop is scheduled.
            if (connection !== held || nowMs() - held.usedAt < IDLE_MS) {
                demandChanged()
                return@launch
            }
            gate.withLock {
                // Close failures are swallowed and a close that runs past ROUND_CAP_MS is
                // abandoned, so the drop always follows.
                runCatching { withTimeoutOrNull(ROUND_CAP_MS) { sendBye(held) } }
                drop(held, "idle")
            }
            demandChanged()
        }
    }

    /**
     * Called when a live holder is released. With no live holders left, a
     * live-only connect that no album caller waits for is cancelled, and a
     * connection used for live is closed (bounded by [ROUND_CAP_MS]) and
     * dropped under [gate]. Once nothing is in use any more, the pre-live
     * demand is restored.
     *
     * Returns as soon as the release is scheduled.
     */
    private fun releaseLive() {
        var cancelled = false
        synchronized(this) {
            if (liveHolders.get() <= 0) {
                // A connect is cancelled only when it is live-only and no album caller still waits
                // for it.
                val waiting = acquiring?.takeIf { it.liveOnly && albumWaiting.get() == 0 }
                if (waiting != null) {
                    waiting.deferred.cancel()
                    askedAt = demandBeforeLive
                    cancelled = true
                }
            }
        }
        if (cancelled) {
            demandChanged()
        }

        scope.launch {
            gate.withLock {
                // Rechecked under the gate because a live holder may arrive after release but
                // before this coroutine runs.
                if (liveHolders.get() > 0) return@withLock
                val c = connection?.takeIf { it.liveUsed || it.liveOnly } ?: return@withLock
                runCatching {
                    withTimeoutOrNull(ROUND_CAP_MS) { sendBye(c) }
                }
                drop(c, "live_done")
            }
            // Pre-live demand is restored only when no holder, waiter, connect or connection
            // remains.
            if (liveHolders.get() == 0 && albumWaiting.get() == 0 &&
                acquiring == null && connection == null
            ) {
                askedAt = demandBeforeLive
                demandChanged()
            }
        }
        // Listeners are notified at once, before the launched close has run.
        demandChanged()
    }

    /** An open album channel to one camera, built on one pairing exchange. */
    internal class Connection(val cameraId: String, val exchangeId: String, val channel: SecureChannel) {
        @Volatile var invalid = false
        @Volatile var liveOnly = false
        @Volatile var liveUsed = false
        @Volatile var usedAt = 0L
    }

    /** One connection attempt, joined by every caller for the same camera and exchange. */
    private class Acquiring(val cameraId: String, val exchangeId: String, live: Boolean) {
        lateinit var deferred: Deferred<Connection?>
        @Volatile var invalid = false
        @Volatile var liveOnly = live
    }

    /** The secure handshake on [stream], then OPEN: the camera answers OPENED with our nonce or a refusal. */
    private suspend fun connectionFor(stream: ByteStream, cameraId: String, key: ByteArray, owner: Acquiring): Connection {
        val channel = SecureChannel.connect(stream, riderId, cameraId, SESSION, key, AlbumWire.MAX_FRAME_BYTES)
        val nonce = Crypto.randomBytes(AlbumWire.NONCE_BYTES)
        channel.sendRaw(AlbumWire.open(nonce))
        val reply = channel.receiveRaw()
        AlbumWire.refusal(reply)?.let { throw RefusedException(it) }
        if (AlbumWire.openedNonce(reply)?.contentEquals(nonce) != true) throw IOException("nearby_protocol")
        return Connection(cameraId, owner.exchangeId, channel).also { it.usedAt = nowMs() }
    }

    /** Ends [held]: closes its channel and, when it was the current connection, gives its carrier back. */
    private suspend fun drop(held: Connection, reason: String) {
        val current = synchronized(this) { (connection === held).also { if (it) connection = null } }
        withContext(NonCancellable) { runCatching { held.channel.close() } }
        if (!current) return
        giveBack(held.cameraId, held.exchangeId)
        report("event=drop camera=${held.cameraId.takeLast(6)} reason=$reason")
    }

    /** Releases the carrier claimed for [cameraId]; with nothing left held, the source disengages. */
    private fun giveBack(cameraId: String, exchangeId: String) {
        release(cameraId)
        if (connection == null && acquiring == null) engaged(false)
        report("event=give_back camera=${cameraId.takeLast(6)} exchange=${exchangeId.takeLast(6)}")
    }
}

/**
 * Reason strings carried by Unreachable, one per failure kind.
 */
private const val UNAVAILABLE = "nearby_unavailable"

private const val FAILED = "nearby_failed"

private const val UNSUPPORTED = "nearby_live_unsupported"

private const val PREVIEW_UNSUPPORTED = "nearby_preview_unsupported"

// Largest asset fetched by a live byte read: 64 MiB.
private const val MAX_LIVE_BYTES = 67_108_864L
