package video.pose.app.rider

import android.content.Context
import android.view.Surface
import androidx.media3.exoplayer.RenderersFactory
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import video.pose.app.media.playback.IndexedPlaybackOwner
import video.pose.app.media.playback.IndexedPlaybackSelectedRun
import video.pose.app.media.playback.ReplayOutputFence
import video.pose.app.media.playback.ReplayPartTrace
import video.pose.app.media.playback.VerifiedOriginalByteReader
import video.pose.core.media.IndexedPlaybackSelection
import video.pose.core.media.PlaybackTarget
import video.pose.core.media.ReplayResume
import video.pose.core.region.Phase0

internal class RiderReplay(
    private val context: Context,
    private val root: CoroutineScope,
    internal val ports: Ports,
    /** Sink for plain-text progress lines. */
    private val log: (String) -> Unit,
    private val elapsedMs: () -> Long,
    private val renderers: (Context, ReplayOutputFence) -> RenderersFactory,
    /** Bound handed to each [IndexedPlaybackOwner] for its output fence waits. */
    private val fenceTimeoutMs: Long,
) : AutoCloseable {
    private var surface: Surface? = null
    /**
     * Starts as shown, so the repaint loop runs before any visibility change.
     */
    private val shown = MutableStateFlow(true)
    @Volatile private var closed = false
    private var generations = 0L

    @Volatile
    var session: Session? = null

    @Volatile
    private var rebuilds = 0L

    /**
     * Reopens the live session in place. Callbacks from a session that is no longer current are
     * ignored.
     */
    private fun rebuild(current: Session) {
        // Callbacks from a replaced, closed or stopped session end here, so only the live session
        // can reopen itself.
        if (session !== current || closed || current.stopped != null) {
            return
        }
        // A rebuild needs both the acknowledged teardown and the blanking time; otherwise this
        // throws IllegalStateException.
        check(current.teardown?.acknowledged == true && current.blankedMs != null) {
            "a rebuild behind both acknowledgments only"
        }
        // A joining cursor restarts without a resume point.
        val resume = current.cursor.resume()
            .takeUnless { current.cursor.joining }
        fenceLine(current, "ok")
        log(
            "${current.cause} changed: rebuilding at segment=${resume?.ordinal ?: "-"}" +
                " positionMs=${resume?.positionUs?.div(1_000) ?: "-"}",
        )
        rebuilds += 1
        open(current.selection, resume, current.aspect, current.cloudOnly)
    }

    private fun open(
        selection: IndexedPlaybackSelection,
        resume: ReplayResume?,
        aspect: Float? = null,
        cloudOnly: Boolean = false,
        freshLive: Boolean = false,
    ) {
        Phase0.start("first_frame")
        // The old session is released before the new one is built and takes a generation.
        release()
        // The SupervisorJob is a child of the root Job, so cancelling the root cancels this
        // session, and one failed coroutine does not cancel its siblings.
        val childScope = CoroutineScope(
            SupervisorJob(root.coroutineContext[Job]) + Dispatchers.Main.immediate,
        )
        val next = Session(
            selection = selection,
            scope = childScope,
            resume = resume,
            generation = ++generations,
        )
        next.aspect = aspect
        // The session is published before the feed and reader are built, so their callbacks'
        // `session === next` checks pass for this session.
        session = next
        next.cloudOnly = cloudOnly
        val run = selection.target as? PlaybackTarget.Run
        val runId = run?.run
        // Prefer the target feed, then the run feed, then the cloud manifest of the run.
        val feed = ports.targetFeeds?.open(
            selection.target,
            childScope,
            cloudOnly,
            freshLive && resume == null && !cloudOnly,
            { denied -> feedDenied(next, denied) },
            { next.manual.trySend(Unit) },
        ) ?: runId?.let { current ->
            ports.feeds?.open(
                current,
                childScope,
                cloudOnly,
                freshLive && resume == null && !cloudOnly,
                { denied -> feedDenied(next, denied) },
                { next.manual.trySend(Unit) },
            ) ?: CloudReplayFeed(current, ports.manifest)
        }
            ?: error("preview feed unavailable")
        next.feed = feed
        // Lines from a replaced or closed session are dropped.
        val markStage: (String) -> Unit = stage@{ line ->
            if (session !== next || closed) return@stage
            log(line)
        }
        val sessionTrace = ReplayPartTrace(elapsedMs, markStage)
        next.trace = sessionTrace
        // Assets whose bytes were offered from the kept store; a later fallback for them is expected.
        val keptOffered = ConcurrentHashMap.newKeySet<String>()
        val reader = VerifiedOriginalByteReader(
            expectedOwnerUserId = selection.target.owner,
            mediaHost = ports.mediaHost,
            closed = { next.revoked || next.selected == null },
            refreshUrl = { replay -> refetch(next, replay) },
            elapsedMs = elapsedMs,
            connection = ports.connection,
            onVerified = { asset ->
                sessionTrace.verified(asset.assetId)
                if (ports.feeds != null || ports.targetFeeds != null) {
                    markStage("asset_stage asset=${asset.assetId} stage=verified elapsedMs=${elapsedMs()}")
                }
            },
            nearby = { asset ->
                val kept = runId?.let { keptRun -> ports.kept?.read(keptRun, asset) }
                if (kept != null && session === next) {
                    // Marks are recorded only while this session is current.
                    keptOffered.add(asset.assetId)
                }
                kept
            },
            onSource = { asset, source ->
                if (source == "fallback" && !keptOffered.remove(asset.assetId)) {
                    // A fallback for an asset the kept store offered is expected and uses up its
                    // mark; any other fallback tells the feed the bytes are unavailable.
                    next.feed.bytesUnavailable()
                }
                if (source == "nearby") {
                    // A nearby read clears the mark, so a later fallback for the same asset counts
                    // as unavailable.
                    keptOffered.remove(asset.assetId)
                }
                if (ports.feeds != null || ports.targetFeeds != null) {
                    // Locale.ROOT keeps the feed name's lowercase form the same on every device
                    // locale.
                    val feedSource = next.feed.source.name.lowercase(Locale.ROOT)
                    markStage("feed=$feedSource source=$source asset=${asset.assetId}")
                }
            },
            onStage = { asset, stage ->
                if (ports.feeds != null || ports.targetFeeds != null) {
                    markStage("asset_stage asset=${asset.assetId} stage=$stage elapsedMs=${elapsedMs()}")
                }
            },
            rangeBytes = ports.rangeBytes ?: 1_048_576,
        )
        val owner = IndexedPlaybackOwner(
            context = context,
            scope = childScope,
            publisher = IndexedPlaybackSelectedRun { next.selected.takeIf { session === next } },
            reader = reader,
            consumed = { next.consumed.trySend(Unit) },
            stopped = { reason ->
                if (session === next && !closed) {
                    log("native $reason")
                }
            },
            elapsedMs = elapsedMs,
            renderers = renderers,
            fenceTimeoutMs = fenceTimeoutMs,
            trace = sessionTrace,
            settledStage = markStage,
            manifestRefreshMs = { next.feed.manifestRefreshMs },
            settledBufferAheadMs = ports.settledBufferAheadMs,
        )
        next.owner = owner
        next.reader = reader
        owner.select(selection, next.cursor)
        surface?.let(owner::attachSurface)
        render(next)
        next.scope.launch {
            ports.pairing(selection.target.owner).collect { pairing ->
                if (session !== next || closed || next.selection !== selection) return@collect
                log("pairing $pairing")
            }
        }
        if (runId != null) {
            ports.albumDenial?.let { albumDenial ->
                next.scope.launch {
                    albumDenial(runId.owner, runId.id).collect { asset ->
                        if (session !== next || closed) {
                            return@collect
                        }
                        next.owner?.publishAlbumUnavailability(asset)
                    }
                }
            }
        }
        next.scope.launch { owner.run() }
        val ledgerStartedAtMs = elapsedMs()
        // With no kept store nothing can be restored, so the restored line is never logged.
        var restored = ports.kept == null
        next.scope.launch {
            owner.ledger().collect { consumed ->
                markStage("replay_audio_ledger consumed_segments=$consumed")
                // Only the first positive consumed count is logged as restored, with its wait
                // measured from session open.
                val note = consumed.takeIf { it > 0 && !restored } ?: return@collect
                restored = true
                log(
                    "replay_audio_ledger restored consumed_segments=$note" +
                        " wait_ms=${elapsedMs() - ledgerStartedAtMs}",
                )
            }
        }
        next.scope.launch { follow(next) }
        // Repaints once a second, but only while the replay is shown.
        next.scope.launch {
            while (true) {
                delay(1_000)
                // Suspends while the replay is hidden; once it is shown again, the repaint runs
                // without another full second's wait.
                shown.first { it }
                // A stopped session or inactive run skips the repaint, but the loop keeps going
                // until the scope is cancelled.
                if (next.stopped == null && next.cursor.runActive) {
                    render(next)
                    delayLine(next)
                }
            }
        }
    }
}
