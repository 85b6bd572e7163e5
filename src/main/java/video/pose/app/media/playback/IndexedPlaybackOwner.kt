/*
 * Drives one ExoPlayer and an indexed CMAF media source on a dedicated handler thread, turning the
 * selected run's cursor into native playback and publishing stage, position and video size as
 * state flows. The public calls select, seek, attachSurface, setDelayRate and refresh post their
 * work onto that thread, where all player state changes. A generation counter goes up whenever the
 * source is replaced or fenced, so callbacks captured for an older epoch stop acting.
 * observeNative is the central step: it reads the player window, advances the cursor, detects the
 * end of a segment and either moves on through refreshNow or schedules an end check. fence tears
 * output down once and answers a callback under a timeout, while close releases the player on its
 * thread and then quits that thread.
 */
package video.pose.app.media.playback

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LivePlaybackSpeedControl
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import video.pose.core.media.IndexedPlaybackCursor
import video.pose.core.media.IndexedPlaybackProjection
import video.pose.core.media.IndexedPlaybackSelection
import video.pose.core.media.TrackKind
import video.pose.core.region.TelemetryBeacon

/**
 * The clock, renderer factory, fence timeout and diagnostics sinks can be injected. The scope must
 * have an active Job at construction; it also runs the volume collector and the Main-thread
 * consumed callbacks.
 */
class IndexedPlaybackOwner internal constructor(
    private val context: Context,
    private val scope: CoroutineScope,
    private val selected: IndexedPlaybackSelectedRun,
    private val bytes: VerifiedOriginalByteReader,
    private val consumed: () -> Unit = {},
    private val diagnostics: (String) -> Unit = {},
    private val elapsedMs: () -> Long = { SystemClock.elapsedRealtime() },
    private val renderers: (Context, ReplayOutputFence) -> RenderersFactory = { c, f -> ReplayOutputFence.Renderers(c, f) },
    private val fenceTimeoutMs: Long = FENCE_TIMEOUT_MS,
    private val trace: ReplayPartTrace? = null,
    private val measure: (String) -> Unit = {},
    private val manifestRefreshMs: () -> Long = { 1_000L },
    // Mixed into the player volume together with the delay rate.
    private val composedVolume: StateFlow<Float> = MutableStateFlow(1f),
    // Buffer-ahead once the initial projection is final; null keeps BUFFER_AHEAD_MS.
    private val settledBufferAheadMs: Int? = null,
) : AutoCloseable {

    // segment is the cursor's playing ordinal, playedBeforeUs is the media time finished in
    // earlier segments of this selection, and seekStartUs/seekEndUs come from the cursor's seek
    // range.
    data class Progress(
        val stage: Stage,
        val mediaPositionUs: Long? = null,
        val firstRenderedAtMs: Long? = null,
        val scheduledFramePtsUs: Long? = null,
        val playerError: String? = null,
        val segment: Int = 0,
        val playedBeforeUs: Long = 0L,
        val seekStartUs: Long? = null,
        val seekEndUs: Long? = null,
    )

    // CLOSED is terminal and set only by close; METADATA_PENDING is published both for a fresh
    // selection and after a fence.
    enum class Stage {
        UNAVAILABLE,
        METADATA_PENDING,
        BUFFERING,
        NATIVE_READY,
        FIRST_RENDERED,
        SEGMENT_END,
        // The run has ended and there is no next segment.
        WINDOW_END,
        PLAYER_ERROR,
        CLOSED,
    }

    // Writes go through publishLocked, so nothing replaces CLOSED once close has set it under the
    // same lock.
    private val _progress = MutableStateFlow(Progress(Stage.UNAVAILABLE))
    val progress: StateFlow<Progress> = _progress

    private val _videoSize = MutableStateFlow<VideoSize?>(null)
    val videoSize: StateFlow<VideoSize?> = _videoSize

    // The player is built on this looper, so its listener callbacks run here too; close quits the
    // thread as its last step.
    private val thread = HandlerThread("PoseReplayPlayer").apply { start() }
    private val handler = Handler(thread.looper)
    private val stateLock = Any()
    // Shared with the renderer factory: frames are counted into it, and its acknowledgement
    // decides a fence's answer.
    private val output = ReplayOutputFence(elapsedMs)

    init {
        // Construction fails with IllegalArgumentException if the scope is already cancelled or
        // has no Job.
        require(scope.coroutineContext[Job]?.isActive == true)
    }

    // Volatile because hasPlayer and nativePlayer read these from other threads.
    @Volatile private var source: IndexedCmafMediaSource? = null
    @Volatile private var player: ExoPlayer? = null
    private var listener: Player.Listener? = null
    private var analytics: AnalyticsListener? = null
    private var frameMetadata: VideoFrameMetadataListener? = null
    private var surface: Surface? = null
    // Epoch token: listeners and posted work capture the value and do nothing once it has moved
    // on.
    private var generation = 0L
    private var firstRendered: Long? = null
    // Highest position handed to the cursor for the current source; disposeNative resets it to 0.
    private var advancedUs = 0L
    // Set by onPlayerError; blocks observeNative and seek until the source is disposed.
    private var nativeFailed = false
    // Last positive speed factor; a zero rate holds the frame without overwriting it.
    private var delayRate = 1f
    // Diagnostics are rate-limited: an exact repeat at most every five seconds,
    // a "player " state line at most once a second.
    private val noteLock = Any()
    private var lastNote: String? = null
    private var lastNoteAtMs = 0L
    private var lastPlayerNoteAtMs = 0L
    private var settledTick: Runnable? = null
    private var wasReady = false
    @Volatile private var cursor: IndexedPlaybackCursor? = null
    private var selection: IndexedPlaybackSelection? = null
    // Accumulated across segments of one selection; select resets it to 0.
    private var playedBeforeUs = 0L
    // True between a segment's end and the creation of the next segment's source.
    private var segmentOver = false
    @Volatile var stallCount = 0
        private set
    @Volatile var teardown: Teardown? = null
        private set
    // Set under stateLock by close; post then drops any block that runs afterwards.
    @Volatile private var closed = false
    // Once set by a fence it stays set, and most entry points return early from then on.
    private var fenced = false
    // Answers a fence still waiting for its acknowledgement when the owner closes.
    private var pendingFence: (() -> Unit)? = null
    // Readable from any thread; the state behind them is mutated only on `thread`.
    val hasPlayer: Boolean get() = source != null
    internal val nativePlayer: ExoPlayer? get() = player
    internal val threadAlive: Boolean get() = thread.isAlive
    private fun own() { check(Looper.myLooper() == thread.looper) { "player owner's own thread" } }
    private fun post(block: () -> Unit) { handler.post { if (!closed) block() } }
    private fun publishLocked(next: Progress) {
        // Takes the same lock as close, so a late publish cannot overwrite CLOSED.
        synchronized(stateLock) { if (!closed) _progress.value = next }
    }
    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    internal fun <T> onPlayer(block: (ExoPlayer?) -> T): T {
        // Runs inline on the owner thread, because waiting on its own queue would deadlock.
        if (Looper.myLooper() == thread.looper) return block(player)
        val task = FutureTask { block(player) }
        // After close the player field has already been cleared, so a block run here sees null.
        if (!handler.post(task)) task.run() // thread already quit: answer on the caller
        // Throws TimeoutException if the owner thread is busy for more than ten seconds.
        return task.get(10, TimeUnit.SECONDS)
    }
    fun outputAfterFence(): ReplayOutputFence.After = output.after()
    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    internal fun settle() { onPlayer { } }
    // An epoch is live only while open, unchanged, with an active scope, and while the held
    // selection is the very instance selected.current() returns.
    private fun current(epoch: Long): Boolean = !closed && generation == epoch &&
        scope.coroutineContext[Job]?.isActive == true && selection != null && selected.current() === selection
    private class Playhead(val positionUs: Long, val atMs: Long, val rate: Float, val moving: Boolean)
    // Written on the owner thread, read from any thread.
    @Volatile private var playhead: Playhead? = null
    private fun moved(positionUs: Long, moving: Boolean) {
        playhead = Playhead(positionUs, elapsedMs(), delayRate, moving)
    }
    fun playheadUs(): Long? = playhead?.let {
        // Extrapolates while moving; for example 1_000_000 µs recorded 500 ms ago at rate 0.5
        // gives 1_000_000 + 500 × 1_000 × 0.5 = 1_250_000 µs.
        if (it.moving) it.positionUs + ((elapsedMs() - it.atMs) * 1_000 * it.rate).toLong() else it.positionUs
    }
    @Volatile private var delayHold = false
    // Negative rates throw on the caller; everything else happens on the owner thread.
    fun setDelayRate(rate: Float) {
        require(rate >= 0f)
        post {
            delayHold = rate == 0f // 0f holds the frame; the last speed factor is kept
            if (rate > 0f) delayRate = rate
            player?.let { p ->
                if (fenced) return@post
                if (rate > 0f) applyRate(p)
                // Plays only with a surface, no hold and a live epoch.
                p.playWhenReady = surface != null && !delayHold && current(generation)
                positionUs(p)?.let { position -> moved(position, p.isPlaying && !delayHold) }
            }
        }
    }
    fun clearDelayRate() = setDelayRate(1f)
    // Speed and volume both follow delayRate, so volume is re-applied whenever the speed changes.
    private fun applyRate(player: ExoPlayer) {
        player.playbackParameters = SlowSpeedAudio.parameters(delayRate)
        applyVolume(player)
    }
    private fun applyVolume(player: ExoPlayer) {
        player.volume = SlowSpeedAudio.volume(delayRate, composedVolume.value)
    }
    // Hooks for close: beforeRelease runs after the source is disposed, and releasing replaces the
    // release call.
    internal var releasing: (ExoPlayer) -> Unit = { it.release() }
    internal var beforeRelease: () -> Unit = {}

    init {
        // Each composed volume value is posted to the owner thread and skipped once fenced.
        scope.launch {
            composedVolume.collect {
                post { player?.let { p -> if (!fenced) applyVolume(p) } }
            }
        }
    }

    // Passing the already held, non-null selection only refreshes. Anything else starts a new
    // epoch: the source is dropped, the old cursor fenced and segment state reset.
    internal fun select(next: IndexedPlaybackSelection?, fed: IndexedPlaybackCursor? = null) {
        check(!closed)
        // A non-null selection must arrive with the cursor made for that exact instance.
        require(next == null || fed?.selection === next) { "a selection comes with its own cursor" }
        post {
            if (fenced) return@post
            if (next === selection && next != null) return@post refreshNow()
            generation++
            disposeSource()
            cursor?.fence()
            segmentOver = false
            playedBeforeUs = 0L
            // A selection that is no longer current by the time this runs is dropped, which
            // publishes UNAVAILABLE.
            selection = next?.takeIf { v -> selected.current() === v }
            cursor = fed.takeIf { selection != null }
            publishLocked(Progress(if (selection == null) Stage.UNAVAILABLE else Stage.METADATA_PENDING))
            refreshNow()
        }
    }
    fun attachSurface(next: Surface?) { check(!closed); post { attach(next) } }
    // Bounded wait for the owner thread to drop the surface.
    fun releaseSurface(timeoutMs: Long = DETACH_WAIT_MS): Boolean {
        val latch = CountDownLatch(1)
        // The finally counts down even when closed or when attach throws, so the caller never
        // waits for the full timeout for nothing.
        val accepted = !closed && handler.post { try { if (!closed) attach(null) } finally { latch.countDown() } }
        return !accepted || latch.await(timeoutMs, TimeUnit.MILLISECONDS)
    }
    private fun attach(next: Surface?) {
        own()
        // Re-attaching the same surface is ignored, so firstRendered survives.
        if (fenced || next === surface) return
        // A new surface needs its own first frame before FIRST_RENDERED is reported again.
        surface = next; firstRendered = null
        player?.setVideoSurface(next)
        player?.playWhenReady = next != null && current(generation) && !delayHold
        observeNative(generation)
    }
    fun refresh() = post { refreshNow() }
    private fun refreshNow() {
        own()
        if (fenced) return
        val epoch = generation
        if (selection == null) return
        // A selection that went stale is fenced and reported as UNAVAILABLE.
        if (!current(epoch)) return fenceUnavailable()
        val current = cursor ?: return
        if (segmentOver) {
            // When the cursor has no next segment yet and the run has not ended, this waits for a
            // later refresh.
            if (!current.nextSegment()) {
                // A finished run has no next segment: report the window's end.
                if (current.runEnded) {
                    publishLocked(progress(Stage.WINDOW_END, _progress.value.mediaPositionUs))
                    return
                }
                return
            }
            segmentOver = false
            disposeSource()
            publishLocked(Progress(Stage.BUFFERING, segment = current.playingOrdinal, playedBeforeUs = playedBeforeUs))
        }
        // A source is built only when none exists; without a projection nothing is observed yet.
        val initial = if (source == null) current.projection() ?: return else null
        if (initial != null) createNative(epoch, initial)
        observeNative(epoch)
    }
    // Carries the last scheduled frame forward and takes segment and seek range from the cursor.
    private fun progress(stage: Stage, positionUs: Long?): Progress {
        val range = cursor?.seekRange()
        return Progress(stage, positionUs, firstRendered, _progress.value.scheduledFramePtsUs,
            segment = cursor?.playingOrdinal ?: 0, playedBeforeUs = playedBeforeUs,
            seekStartUs = range?.first, seekEndUs = range?.last)
    }
    // Only the segment that is playing can be seeked, and only once its window is known.
    fun seek(segment: Int, timeUs: Long) = post {
        if (fenced || nativeFailed || !current(generation)) return@post
        val current = cursor ?: return@post
        val exoPlayer = player ?: return@post
        if (current.playingOrdinal != segment) return@post
        val window = Timeline.Window()
        if (exoPlayer.currentTimeline.isEmpty || exoPlayer.currentTimeline.getWindow(exoPlayer.currentMediaItemIndex, window).isPlaceholder) return@post
        val range = current.seekRange() ?: return@post
        // The target is clamped to the seek range, then made relative to the window start.
        val target = timeUs.coerceIn(range.first, range.last)
        val relative = target - window.positionInFirstPeriodUs
        // Targets outside the window are ignored, as are windows of unknown duration.
        if (relative < 0 || window.durationUs == C.TIME_UNSET || relative >= window.durationUs) return@post
        if (!current.seek(target)) return@post
        segmentOver = false
        // The pending end check belongs to the old position.
        endWatch?.let(handler::removeCallbacks)
        endWatch = null
        // Rounds up to whole milliseconds: 1_500_001 µs becomes (1_500_001 + 999) / 1_000 = 1_501
        // ms.
        exoPlayer.seekTo((relative + 999) / 1000)
        exoPlayer.playWhenReady = surface != null && !delayHold
        moved(target, exoPlayer.isPlaying)
        // The old frame's PTS is cleared so it is not reported against the new position.
        publishLocked(progress(Stage.BUFFERING, target).copy(scheduledFramePtsUs = null))
    }
    private fun createNative(epoch: Long, initial: IndexedPlaybackProjection) {
        if (fenced || !current(epoch)) return
        // A new source waits until the reader has no reads in flight.
        if (bytes.unfinishedReads != 0) return
        val owned = cursor ?: return
        // The update callback posts back: while current it re-observes and signals consumed on
        // Main; if only the selection went stale in this epoch, it fences to UNAVAILABLE.
        val nativeSource = IndexedCmafMediaSource(bytes, owned::projection, System::currentTimeMillis, {
            post { if (current(epoch)) { observeNative(epoch); scope.launch(Dispatchers.Main) { consumed() } }
                else if (generation == epoch) fenceUnavailable() }
        }, this::note,
            { !owned.offering }, { read -> owned.whileOffering(read) }, { trace?.samples(it) }, manifestRefreshMs(),
            owned.initialPositionUs)
        // The output fence treats frames as stale once the cursor stops offering.
        output.stale = { !owned.offering }
        // An existing player is reused across segments and only the source is replaced. Minimum
        // and maximum buffer are both taken from bufferAheadMs, with a 32 MiB byte target.
        val exoPlayer = player ?: ExoPlayer.Builder(context, renderers(context, output)).setLooper(thread.looper)
            .setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(bufferAheadMs(settledBufferAheadMs, initial.final), bufferAheadMs(settledBufferAheadMs, initial.final), START_BUFFER_MS, REBUFFER_MS).setTargetBufferBytes(32 * 1024 * 1024).build())
            // Keeps 1x: the owner sets the speed itself.
            .setLivePlaybackSpeedControl(object : LivePlaybackSpeedControl {
                override fun setLiveConfiguration(liveConfiguration: MediaItem.LiveConfiguration) {}
                override fun setTargetLiveOffsetOverrideUs(liveOffsetUs: Long) {}
                override fun notifyRebuffer() {}
                override fun getAdjustedPlaybackSpeed(liveOffsetUs: Long, bufferedDurationUs: Long): Float = 1f
                override fun getTargetLiveOffsetUs(): Long = C.TIME_UNSET
            })
            .build()
        player = exoPlayer
        source = nativeSource
        // Exact seeks keep the position on the requested frame rather than a nearby sync point.
        exoPlayer.setSeekParameters(SeekParameters.EXACT)
        applyRate(exoPlayer)
        listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (!current(epoch)) return
                // A READY -> BUFFERING edge while playing counts as a stall.
                if (state == Player.STATE_BUFFERING && wasReady && firstRendered != null && exoPlayer.playWhenReady) {
                    stallCount++
                    positionUs(exoPlayer)?.let { nativeSource.stalled(it) }
                }
                wasReady = state == Player.STATE_READY
                observeNative(epoch)
            }
            override fun onVideoSizeChanged(newSize: VideoSize) { if (current(epoch) && newSize.width > 0 && newSize.height > 0) _videoSize.value = newSize }
            // An error pauses playback and publishes PLAYER_ERROR with no position until the
            // source is disposed.
            override fun onPlayerError(error: PlaybackException) { if (current(epoch)) { exoPlayer.pause(); nativeFailed = true; publishLocked(Progress(Stage.PLAYER_ERROR, playerError = error.errorCodeName)) } }
        }
        exoPlayer.addListener(listener!!)
        // A first frame counts only on the current surface, while meant to play, and for the
        // current media period.
        analytics = object : AnalyticsListener { override fun onRenderedFirstFrame(time: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) { if (current(epoch) && surface != null && output === surface && exoPlayer.playWhenReady && time.mediaPeriodId != null && time.mediaPeriodId == time.currentMediaPeriodId) { firstRendered = renderTimeMs; observeNative(epoch); TelemetryBeacon.end("first_frame") } } }
        exoPlayer.addAnalyticsListener(analytics!!)
        val part = initial.ordinal
        // Whether this part has an audio track for the sync measurement.
        val sound = initial.tracks.any { it.track.kind == TrackKind.AUDIO }
        frameMetadata = VideoFrameMetadataListener { ptsUs, releaseTimeNs, _, _ ->
            // Runs on the playback thread; the rest is handed to the owner thread.
            output.frame()
            // Converts the release time from nanoTime into the elapsed clock: now + (releaseTimeNs
            // − nanoTime) / 1_000_000 ms.
            trace?.let { val now = elapsedMs(); it.frame(part, ptsUs, now, now + (releaseTimeNs - System.nanoTime()) / 1_000_000L) }
            post {
                // Only frames the cursor presents update progress and the sync measurement.
                if (current(epoch) && surface != null && cursor?.presents(ptsUs) == true) {
                    publishLocked(_progress.value.copy(scheduledFramePtsUs = ptsUs))
                    sync(exoPlayer, part, ptsUs, releaseTimeNs, sound)
                }
            }
        }
        exoPlayer.setVideoFrameMetadataListener(frameMetadata!!)
        tickSettled(epoch)
        // The surface is set, then the source at its initial window position, then prepare, and
        // only then playback.
        exoPlayer.setVideoSurface(surface); exoPlayer.setMediaSource(nativeSource.source, nativeSource.initialWindowPositionMs); exoPlayer.prepare(); exoPlayer.playWhenReady = surface != null && !delayHold
    }
    private fun positionUs(nativePlayer: ExoPlayer): Long? {
        val window = Timeline.Window()
        // Media position in microseconds: 2_000 ms into a window that starts at 10_000_000 µs
        // gives 12_000_000 µs.
        return if (nativePlayer.currentTimeline.isEmpty || nativePlayer.currentTimeline.getWindow(nativePlayer.currentMediaItemIndex, window).isPlaceholder) null else nativePlayer.currentPosition * 1_000 + window.positionInFirstPeriodUs
    }
    private var lastSyncMs = Long.MIN_VALUE
    // A/V sync measurement, at most once per SYNC_EVERY_MS and only while playing.
    private fun sync(player: ExoPlayer, part: Int, ptsUs: Long, releaseTimeNs: Long, sound: Boolean) {
        val nowMs = elapsedMs()
        // The Long.MIN_VALUE sentinel lets the first measurement through.
        if (lastSyncMs != Long.MIN_VALUE && nowMs - lastSyncMs < SYNC_EVERY_MS) return
        if (!player.isPlaying) return
        positionUs(player)?.let {
            // The timestamp moves only when a position was available, so an unknown window retries
            // on the next frame.
            lastSyncMs = nowMs
            measure(ReplayPartTrace.avSync(part, ptsUs, it, releaseTimeNs - System.nanoTime(), cursor?.capturedUs(0L), sound, nowMs))
        }
    }
    // Called after every state change, frame batch, end check and settled tick.
    private fun observeNative(epoch: Long) {
        own()
        if (!current(epoch)) return
        val exoPlayer = player ?: return
        val nativeSource = source ?: return
        if (nativeFailed || segmentOver) return
        val current = cursor ?: return
        val projection = current.projection()
        val window = Timeline.Window()
        val windowKnown = !exoPlayer.currentTimeline.isEmpty && !exoPlayer.currentTimeline.getWindow(exoPlayer.currentMediaItemIndex, window).isPlaceholder
        if (projection == null) {
            // Without a projection the segment ends only at the cursor's terminal.
            val terminalUs = current.terminalUs() ?: return
            // advancedUs keeps the position from regressing while the window is unknown.
            val position = max(advancedUs, if (windowKnown) exoPlayer.currentPosition * 1_000 + window.positionInFirstPeriodUs else 0L)
            if (position < terminalUs) return
            note("end terminalMs=${terminalUs/1_000} positionMs=${position/1_000} bufferedAheadMs=${exoPlayer.totalBufferedDuration} projection=none")
            // This path ends the segment without adding to playedBeforeUs.
            exoPlayer.pause(); segmentOver = true; current.presented()
            publishLocked(progress(Stage.SEGMENT_END, position))
            refreshNow()
            return
        }
        val windowPositionUs = if (windowKnown) exoPlayer.currentPosition * 1_000 + window.positionInFirstPeriodUs else projection.startUs
        // Monotonic: with advancedUs at 5 s, a window position of 4 s and a start of 3 s, it stays
        // at 5 s.
        advancedUs = max(advancedUs, max(windowPositionUs, projection.startUs))
        moved(windowPositionUs, exoPlayer.isPlaying)
        current.advance(advancedUs, nativeSource.pinnedAssets)
        val video = projection.tracks.firstOrNull { it.track.kind == TrackKind.VIDEO }?.parts
        // 2305843009213693951 marks an open end.
        note("player state=${exoPlayer.playbackState} playWhenReady=${exoPlayer.playWhenReady} loading=${exoPlayer.isLoading} surface=${surface != null} windowKnown=$windowKnown windowStartMs=${if (windowKnown) window.positionInFirstPeriodUs / 1_000 else -1} windowMs=${if (windowKnown) window.durationMs else -1} positionMs=${windowPositionUs / 1_000} bufferedAheadMs=${exoPlayer.totalBufferedDuration} startMs=${projection.startUs / 1_000} endMs=${if (projection.endUs == 2305843009213693951L) -1 else projection.endUs / 1_000} parts=${video?.firstOrNull()?.seq}..${video?.lastOrNull()?.seq} retained=${current.retainedParts}")
        // The segment ends at ENDED or when the position passes the end. With start 2_000_000, end
        // 7_000_000 and position 7_200_000, it adds 5_000_000 µs to playedBeforeUs.
        if (exoPlayer.playbackState == Player.STATE_ENDED || windowPositionUs >= projection.endUs) { exoPlayer.pause(); playedBeforeUs += (min(windowPositionUs, projection.endUs) - projection.startUs).coerceAtLeast(0L); segmentOver = true; current.presented(); publishLocked(progress(Stage.SEGMENT_END, windowPositionUs)); refreshNow(); return }
        watchEnd(epoch, exoPlayer, windowPositionUs, projection.endUs)
        // BUFFERING until READY, then FIRST_RENDERED once a frame has shown, otherwise
        // NATIVE_READY.
        publishLocked(progress(when { exoPlayer.playbackState != Player.STATE_READY -> Stage.BUFFERING; firstRendered != null -> Stage.FIRST_RENDERED; else -> Stage.NATIVE_READY }, windowPositionUs))
    }
    private var endWatch: Runnable? = null
    // Schedules one re-observation just past the projected end, replacing any earlier check.
    private fun watchEnd(epoch: Long, player: ExoPlayer, positionUs: Long, endUs: Long) {
        endWatch?.let(handler::removeCallbacks); endWatch = null
        // An open end has nothing to watch for, and a player that is not playing will not reach one.
        if (endUs == 2305843009213693951L || !player.isPlaying) return
        endWatch = Runnable { endWatch = null; if (!closed) observeNative(epoch) }
        // With end 7_000_000 and position 6_500_000 this waits 501 ms; a remaining 5_000 µs gives
        // 6 ms, raised to END_WATCH_MIN_MS = 20.
        handler.postDelayed(endWatch!!, ((endUs - positionUs) / 1_000 + 1).coerceAtLeast(END_WATCH_MIN_MS))
    }
    // Re-posts every SETTLED_TICK_MS for this epoch, and signals consumed on each tick where the
    // source reports settled.
    private fun tickSettled(epoch: Long) {
        settledTick?.let(handler::removeCallbacks)
        settledTick = Runnable {
            settledTick = null
            if (closed || generation != epoch || source == null || segmentOver) return@Runnable
            if (source?.settled == true && current(epoch)) { observeNative(epoch); scope.launch(Dispatchers.Main) { consumed() } }
            // Keeps ticking until the segment is over.
            if (!segmentOver) tickSettled(epoch)
        }
        handler.postDelayed(settledTick!!, SETTLED_TICK_MS)
    }
    // Starts a new epoch, drops source and cursor and publishes UNAVAILABLE.
    private fun fenceUnavailable() { generation++; disposeSource(); cursor?.fence(); segmentOver = false; selection = null; cursor = null; publishLocked(Progress(Stage.UNAVAILABLE)) }
    private fun note(line: String) {
        // Uses the system clock rather than the injected elapsedMs.
        val now = SystemClock.elapsedRealtime()
        synchronized(noteLock) {
            if (closed) return
            if (line == lastNote && now - lastNoteAtMs < NOTE_REPEAT_MS) return
            if (line.startsWith("player ")) {
                // The first "player " line passes because lastPlayerNoteAtMs starts at 0.
                if (now - lastPlayerNoteAtMs < 1_000L && lastPlayerNoteAtMs != 0L) return
                lastPlayerNoteAtMs = now
            }
            lastNote = line; lastNoteAtMs = now
        }
        // The sink is called outside the lock.
        diagnostics(line)
    }

    // startedMs is when the fence began; atMs is when its answer was decided.
    data class Teardown(val acknowledged: Boolean, val status: String, val atMs: Long, val startedMs: Long = atMs)
    // Jumps ahead of queued work; if the queue refuses the post, the answer is "closed" straight
    // away on the caller.
    fun fence(done: (Teardown) -> Unit) { if (!handler.postAtFrontOfQueue { fenceNow(done) }) done(Teardown(false, "closed", elapsedMs())) }
    private fun fenceNow(done: (Teardown) -> Unit) {
        own()
        if (closed) return done(Teardown(false, "closed", elapsedMs()))
        // A second fence throws IllegalStateException on the owner thread.
        if (fenced) error("one fence per owner")
        // Bumping the generation first makes every pending callback inert before the source
        // closes.
        val started = elapsedMs(); fenced = true; generation++; endWatch?.let(handler::removeCallbacks); endWatch = null; settledTick?.let(handler::removeCallbacks); settledTick = null; source?.close(); source = null
        val nativePlayer = player; nativePlayer?.let { p -> listener?.let(p::removeListener); analytics?.let(p::removeAnalyticsListener) }
        listener = null; analytics = null; firstRendered = null; _videoSize.value = null; publishLocked(Progress(Stage.METADATA_PENDING))
        // Without a player there is nothing to acknowledge, so the answer is "ok" at once.
        if (nativePlayer == null) {
            val result = Teardown(true, "ok", started)
            done(result)
            teardown = result
            return
        }
        // The fuse, the playback-thread acknowledgement, close or a throw may each answer, and
        // only the first is delivered.
        var delivered = false
        fun deliver(result: Teardown) {
            if (delivered) return
            delivered = true
            pendingFence = null
            val answer = result.copy(startedMs = started)
            done(answer)
            teardown = answer
        }
        // Runs after fenceTimeoutMs; if an answer came first, deliver ignores it.
        val fuse = Runnable { deliver(Teardown(false, "timeout", elapsedMs())) }
        handler.postDelayed(fuse, fenceTimeoutMs)
        pendingFence = { deliver(Teardown(false, "closed", elapsedMs())) }
        // A player that throws while stopping still answers the fence.
        try {
            nativePlayer.stop()
            // Sent after stop to the playback looper, so it runs once the playback thread has
            // processed the stop.
            nativePlayer.createMessage { _, _ ->
                val rejection = output.acknowledge()
                val answeredAt = elapsedMs()
                handler.post {
                    // A rejection from the output fence wins; a late acknowledgement still counts
                    // as a timeout.
                    deliver(rejection?.let { Teardown(false, it, answeredAt) }
                        ?: if (answeredAt - started > fenceTimeoutMs) Teardown(false, "timeout", answeredAt) else Teardown(true, "ok", answeredAt))
                }
            }.setLooper(nativePlayer.playbackLooper).send()
            nativePlayer.clearVideoSurface()
            surface = null
            nativePlayer.clearMediaItems()
        } catch (_: RuntimeException) {
            deliver(Teardown(false, "player_threw", elapsedMs()))
        }
    }
    // Resets per-source state but keeps the player instance for reuse.
    private fun disposeSource() {
        disposeNative()
    }
    private fun disposeNative() {
        // Callbacks are removed before stopping, so the stop does not feed back into
        // observeNative.
        endWatch?.let(handler::removeCallbacks); endWatch = null; settledTick?.let(handler::removeCallbacks); settledTick = null; source?.close(); source = null; player?.let { exo -> listener?.let(exo::removeListener); analytics?.let(exo::removeAnalyticsListener); frameMetadata?.let(exo::clearVideoFrameMetadataListener); exo.playWhenReady = false; exo.clearVideoSurface(); exo.stop(); exo.clearMediaItems() }
        listener = null; analytics = null; frameMetadata = null; firstRendered = null; advancedUs = 0L; nativeFailed = false; wasReady = false; _videoSize.value = null
    }

    override fun close() = close { _, _ -> }

    // Only the first call acts. CLOSED is published at once, then release runs on the owner thread
    // through handler.post directly, because post would now drop it.
    fun close(released: ((String, ReplayOutputFence.After) -> Unit)?) {
        synchronized(stateLock) { if (closed) return; closed = true; _progress.value = Progress(Stage.CLOSED) }
        cursor?.fence()
        bytes.close()
        handler.post {
            var status = "release_returned"
            val nativePlayer = player
            try {
                try {
                    // Any cleanup failure is recorded as a status and does not stop the release.
                    generation++; disposeSource(); beforeRelease()
                } catch (_: RuntimeException) { status = "cleanup_threw" }
                // A release that times out is reported as a player error.
                val watch = object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) { status = error.errorCodeName }
                }
                try {
                    nativePlayer?.let {
                        it.addListener(watch)
                        releasing(it)
                    }
                } catch (_: RuntimeException) { status = "release_threw" }
            } finally {
                // Clearing the player first makes late onPlayer calls see null; a waiting fence is
                // answered "closed" before the thread quits.
                player = null; source = null; try { pendingFence?.invoke(); cursor?.fence() } finally { thread.quitSafely() }
            }
            // Runs on the owner thread after quitSafely, which lets this running message finish.
            released?.invoke(status, output.after())
        }
    }

    companion object {
        const val BUFFER_AHEAD_MS = 5_000
        private const val DETACH_WAIT_MS = 2_500L
        const val END_WATCH_MIN_MS = 20L
        const val FENCE_TIMEOUT_MS = 3_000L
        private const val NOTE_REPEAT_MS = 5_000L
        const val REBUFFER_MS = 1_000
        const val SETTLED_BUFFER_AHEAD_MS = 30_000
        const val SETTLED_TICK_MS = 1_000L
        const val START_BUFFER_MS = 250
        const val SYNC_EVERY_MS = 1_000L

        /**
         * For example, settled 30_000 with a final projection gives 30_000; a non-final projection
         * or a null setting gives 5_000.
         */
        fun bufferAheadMs(settled: Int?, final: Boolean): Int = if (settled != null && final) settled else BUFFER_AHEAD_MS
    }
}
