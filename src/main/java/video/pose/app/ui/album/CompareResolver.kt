package video.pose.app.ui.album

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import video.pose.app.album.AlbumClips
import video.pose.app.album.AlbumPlaybackAnswer
import video.pose.app.album.AlbumPlaybackRoute
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.ClipFrame
import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.MediaRef
import video.pose.app.album.Playable
import video.pose.app.album.archive.ArchiveContentPort
import video.pose.app.album.archive.ArchivePlayback
import video.pose.app.album.archive.ArchivePlaybackResult
import video.pose.app.album.demos.DemoCopies
import video.pose.app.album.demos.DemoCopyStatus
import video.pose.app.album.demos.DemoEntry

/**
 * Compare's [CompareSourceResolver]: turns a [CompareSource] into a [CompareResolveResult].
 *
 *  - [CompareSource.Run] is first checked through [runSource], then read through the run clips' own
 *    playback port; its first frame and its frame stream come from [runFrame] and [runFrames].
 *  - [CompareSource.Demo] plays the installed copy found by [DemoPlayback.of], or streams the demo when
 *    [streamDemos] allows it.
 *  - [CompareSource.DemoRef] first resolves the referenced demo by id through [demoLookup]; only an
 *    entry matching the reference's id, camera and stream is then played like an inline demo.
 *  - [CompareSource.Archived] resolves through [archive] into a timeline of local files with an inert
 *    fence.
 */
internal class CompareResolver(
    /** The run clips the default [runSource] reads from. */
    private val runs: AlbumClips,
    private val copies: () -> DemoCopies?,
    private val archive: ArchiveContentPort?,
    /** The run pane's one-shot first frame. */
    private val runFrame: suspend (MediaRef.Run, cameraId: String) -> ClipFrame? = { _, _ -> null },
    /** The run pane's frame stream; null when there is none. */
    private val runFrames: (MediaRef.Run, cameraId: String) -> Flow<ClipFrame>? = { _, _ -> null },
    /** A demo pane's one-shot first frame. */
    private val demoFrame: (DemoEntry.Published) -> ClipFrame? = { null },
    /** A demo pane's frame stream; null when there is none. */
    private val demoFrames: (DemoEntry.Published) -> Flow<ClipFrame>? = { null },
    /**
     * Resolves a [CompareSource.DemoRef]'s referenced demo by its id to the current catalogue entry,
     * or null when there is none. The default resolves no id.
     */
    private val demoLookup: suspend (demoId: String) -> DemoEntry? = { null },
    /** Whether a demo without an installed copy may be streamed. Off by default. */
    private val streamDemos: () -> Boolean = { false },
    /** Requests the demo's copy without waiting for it. The default is a no-op. */
    private val startCopy: (DemoEntry.Published) -> Unit = {},
    /** Decides whether a run can be read here; the default reads every run from [runs]. */
    private val runSource: suspend (MediaRef.Run) -> CompareRunSource = { _ ->
        CompareRunSource.Clips(runs)
    },
) : CompareSourceResolver {

    override suspend fun resolve(source: CompareSource, label: String): CompareResolveResult =
        when (source) {
            is CompareSource.Run -> runPane(source, label)
            is CompareSource.Demo -> demoPane(source, label)
            is CompareSource.DemoRef -> demoRefPane(source, label)
            is CompareSource.Archived -> archivePane(source, label)
        }

    private suspend fun runPane(
        source: CompareSource.Run,
        label: String,
    ): CompareResolveResult {
        // The clip is read for the pane's chosen camera, not for any camera stored on the run
        // reference.
        val key = AlbumReadKey(
            riderId = source.ref.riderId,
            sessionId = source.ref.sessionId,
            runId = source.ref.runId,
            cameraId = source.cameraId,
        )
        // The gate runs before any port call, so a refused run never opens a player.
        val port = when (val gate = runSource(source.ref)) {
            // The run can't be read here; its own result is the answer
            is CompareRunSource.Not -> return gate.result
            // The run clips' own playback port
            is CompareRunSource.Clips -> gate.clips.playback
        }
        // Without a route there is nothing to capture, so the run counts as Missing before the
        // port is asked for an answer. Another camera's take kept on this phone plays from its copy, as the player
        // plays it, rather than from the channel.
        val route = port.route(key)?.let { routed ->
            if (routed == AlbumPlaybackRoute.CHANNEL && port.awaitCapturable(key, AlbumPlaybackRoute.ORIGINAL_COPY)) AlbumPlaybackRoute.ORIGINAL_COPY else routed
        } ?: return CompareResolveResult.Missing
        return when (val answer = port.capture(key = key, route = route)) {
            null -> CompareResolveResult.Missing
            else -> when (val opened = port.open(answer)) {
                AlbumPlaybackAnswer.Preparing -> CompareResolveResult.Preparing
                is AlbumPlaybackAnswer.Unavailable ->
                    CompareResolveResult.Unavailable(
                        retryable = opened.retryable,
                        offline = opened.offline,
                    )
                is AlbumPlaybackAnswer.Ready -> {
                    val playable = opened.playable
                    // The player passes to the pane only once Ready is built; otherwise it is closed
                    var transferred = false
                    try {
                        // Without this check an abandoned open would still go Ready and keep the player
                        currentCoroutineContext().ensureActive()
                        // A player whose answer is no longer current, is fenced, or has no items
                        // is closed, not shown. Each case is reported as retryable.
                        if (!answer.current() || playable.fenced.value || playable.itemCount == 0) {
                            return CompareResolveResult.Unavailable(retryable = true)
                        }
                        val firstFrame = runFrame(source.ref, source.cameraId)
                        // The first frame can suspend, so the answer may have gone stale or the
                        // player may have been fenced meanwhile. Both are checked again here
                        // before the player is handed over. The item count cannot change, so it is
                        // not checked again.
                        currentCoroutineContext().ensureActive()
                        if (!answer.current() || playable.fenced.value) {
                            return CompareResolveResult.Unavailable(retryable = true)
                        }
                        transferred = true
                        CompareResolveResult.Ready(
                            ResolvedComparePane(
                                source = source,
                                label = label,
                                playable = playable,
                                frame = firstFrame,
                                frames = runFrames(source.ref, source.cameraId),
                            ),
                        )
                    } finally {
                        // This covers every early return and any thrown exception, including the
                        // cancellation raised by ensureActive. The player is closed unless it
                        // reached the Ready result.
                        if (!transferred) playable.close()
                    }
                }
            }
        }
    }

    private suspend fun demoRefPane(
        source: CompareSource.DemoRef,
        label: String,
    ): CompareResolveResult {
        // Resolve the referenced demo to its current catalogue entry; only an entry matching the
        // reference reaches the copy store
        val entry = demoLookup(source.ref.demoId) as? DemoEntry.Published
            ?: return CompareResolveResult.Missing
        // The lookup may return a different entry than the one asked for. A mismatched id, camera
        // or stream is treated as absent, never played in its place.
        if (entry.id != source.ref.demoId) return CompareResolveResult.Missing
        if (entry.cameraId != source.ref.cameraId || entry.streamId != source.ref.streamId) {
            return CompareResolveResult.Missing
        }
        val store = copies()
            ?: return CompareResolveResult.Missing
        // An installed copy is always preferred. Streaming is tried only when none is found.
        val playable = DemoPlayback.of(store, entry)?.playable
            // Not installed here: stream it when allowed, the same as an inline demo
            ?: streamedDemo(store, entry)
        if (playable != null) {
            return CompareResolveResult.Ready(
                ResolvedComparePane(source, label, playable, demoFrame(entry), demoFrames(entry)),
            )
        }
        // No playable copy: Unusable only when the copy is known unavailable, otherwise Missing
        val entryStatus = store.status(entry.id)?.copyStatus
        // Only a copy known to be UNAVAILABLE is Unusable. An unknown status or any other status
        // stays Missing, so the pane can be resolved again later.
        return if (entryStatus == DemoCopyStatus.UNAVAILABLE) {
            CompareResolveResult.Unusable(CompareUnusableReason.DEMO_UNAVAILABLE)
        } else {
            CompareResolveResult.Missing
        }
    }

    private suspend fun demoPane(
        source: CompareSource.Demo,
        label: String,
    ): CompareResolveResult {
        val store = copies()
        if (store == null) return CompareResolveResult.Missing
        // Same order as for a referenced demo: installed copy first, then a stream if allowed,
        // then a status-based failure.
        val playable = (
            DemoPlayback.of(store, source.entry)?.playable
                // Not installed yet: stream only when allowed
                ?: streamedDemo(store, source.entry)
        ) ?: run {
            val status = store.status(source.entry.id)?.copyStatus
            return if (status == DemoCopyStatus.UNAVAILABLE) {
                CompareResolveResult.Unusable(CompareUnusableReason.DEMO_UNAVAILABLE)
            } else {
                CompareResolveResult.Missing
            }
        }
        return CompareResolveResult.Ready(
            ResolvedComparePane(
                source = source,
                label = label,
                playable = playable,
                frame = demoFrame(source.entry),
                frames = demoFrames(source.entry),
            ),
        )
    }

    /**
     * The demo's streaming playable when [streamDemos] allows it; the copy is requested without
     * waiting for it.
     */
    private suspend fun streamedDemo(
        store: DemoCopies,
        entry: DemoEntry.Published,
    ): Playable? {
        if (!streamDemos()) return null
        // The copy is requested before streaming starts, so it is asked for even when the stream
        // yields nothing.
        startCopy(entry)
        return store.stream(entry)
    }

    private suspend fun archivePane(
        source: CompareSource.Archived,
        label: String,
    ): CompareResolveResult {
        // Without an archive port, every archived source resolves as Missing.
        val port = archive ?: return CompareResolveResult.Missing
        return when (val result = port.resolvePlayback(source.ref)) {
            ArchivePlaybackResult.Missing -> CompareResolveResult.Missing
            // An archive that exists but cannot be read is Unusable, not Missing.
            ArchivePlaybackResult.Corrupt ->
                CompareResolveResult.Unusable(CompareUnusableReason.ARCHIVE_UNREADABLE)
            is ArchivePlaybackResult.Ready -> archivePlayback(port, result.playback, source, label)
        }
    }

    private suspend fun archivePlayback(
        port: ArchiveContentPort,
        playback: ArchivePlayback,
        source: CompareSource.Archived,
        label: String,
    ): CompareResolveResult {
        // The return inside the map leaves archivePlayback itself. One asset without a local file
        // makes the whole pane Missing.
        val files = playback.files.map { file ->
            port.assetFile(file.asset) ?: return CompareResolveResult.Missing
        }
        // An archive with no files has no timeline, so it resolves as Missing rather than as an
        // empty Ready pane.
        if (files.isEmpty()) return CompareResolveResult.Missing
        val sources: List<ClipPlaybackSource?> = playback.files.map { it.source }
        // Without a known duration for every file there is no timeline
        if (sources.any { it == null || it.durationUs <= 0L }) {
            return CompareResolveResult.Unusable(CompareUnusableReason.NO_TIMING)
        }
        // The pane's length is the sum of the files' lengths. For example, files of 1500 ms and
        // 2500 ms give 4000 ms.
        val durationMs = playback.files.sumOf { it.durationMs }
        // A read-only archive is never fenced
        val playable = Playable(
            files = files,
            durationMs = durationMs,
            fenced = NO_FENCE,
            sources = sources,
        )
        return CompareResolveResult.Ready(
            ResolvedComparePane(
                source = source,
                label = label,
                playable = playable,
                frame = archiveClipFrame(playback.frame),
            ),
        )
    }

    // This one flow is shared by every archive playable. It must stay false, or every archive pane
    // would read as fenced at once.
    companion object {
        /** A fence that is never raised. */
        val NO_FENCE: MutableStateFlow<Boolean> = MutableStateFlow(false)
    }
}
